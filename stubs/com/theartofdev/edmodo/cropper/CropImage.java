/*
 * Stand-in for android-image-cropper's CropImage (an image cropping library that no registry
 * serves). CropImage.activity(uri) gives a builder that carries the crop options into the intent of
 * CropImageActivity, a plain crop screen that writes the cropped JPEG to the output URI;
 * getActivityResult reads that screen's result back. Only what the app calls is here.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /** Result code of CropImageActivity when the image could not be read or written. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE";
    static final String EXTRA_BUTTON_TITLE = "CROP_IMAGE_EXTRA_BUTTON_TITLE";
    static final String EXTRA_MENU_ICON_COLOR = "CROP_IMAGE_EXTRA_MENU_ICON_COLOR";
    static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    static final String EXTRA_AUTO_ZOOM = "CROP_IMAGE_EXTRA_AUTO_ZOOM";
    static final String EXTRA_MULTI_TOUCH = "CROP_IMAGE_EXTRA_MULTI_TOUCH";
    static final String EXTRA_ALLOW_ROTATION = "CROP_IMAGE_EXTRA_ALLOW_ROTATION";
    static final String EXTRA_ALLOW_FLIPPING = "CROP_IMAGE_EXTRA_ALLOW_FLIPPING";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    /** A builder for the crop screen on the image at source. */
    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The result CropImageActivity returned in data; null without data. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        // Any non-null intent gives a result here, with a null URI and error when the extras are
        // missing; the library returns null when its result extra is missing.
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    /**
     * The crop options. The crop screen here has a fixed crop rectangle: with a fixed aspect ratio
     * it is the largest centred square (the 1:1 default ratio), otherwise the whole
     * image. It has no zoom, touch or rotate controls, so those options are carried along only.
     */
    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        private ActivityBuilder(Uri source) {
            options.putExtra(EXTRA_SOURCE, source);
        }

        /** The intent that starts CropImageActivity with these options. */
        public Intent getIntent(Context context) {
            // No option check here; the library validates its options before building the intent.
            Intent intent = new Intent(options);
            intent.setClass(context, CropImageActivity.class);
            return intent;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            options.putExtra(EXTRA_TITLE, activityTitle);
            return this;
        }

        /** The crop button's text; "Crop" unless set. */
        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putExtra(EXTRA_BUTTON_TITLE, title);
            return this;
        }

        /** The colour of menu icons; the crop screen here has a text button and no icons. */
        public ActivityBuilder setActivityMenuIconColor(int activityMenuIconColor) {
            options.putExtra(EXTRA_MENU_ICON_COLOR, activityMenuIconColor);
            return this;
        }

        /** Where the cropped JPEG is written; a new file in the cache folder unless set. */
        public ActivityBuilder setOutputUri(Uri outputUri) {
            options.putExtra(EXTRA_OUTPUT, outputUri);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
            options.putExtra(EXTRA_AUTO_ZOOM, autoZoomEnabled);
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            options.putExtra(EXTRA_MULTI_TOUCH, multiTouchEnabled);
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            options.putExtra(EXTRA_ALLOW_ROTATION, allowRotation);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            options.putExtra(EXTRA_ALLOW_FLIPPING, allowFlipping);
            return this;
        }
    }

    /** What the crop screen returned: the URI of the cropped image, or the error it met. */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
