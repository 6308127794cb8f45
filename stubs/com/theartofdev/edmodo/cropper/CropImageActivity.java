/*
 * Stand-in for android-image-cropper's CropImageActivity (an image cropping library that no
 * registry serves). A plain crop screen: it shows the source image upright (by its EXIF
 * orientation) with the crop rectangle outlined on it, and its button writes that part of the image
 * as a JPEG to the output URI and returns the URI. The rectangle is fixed: the largest centred
 * square when the aspect ratio is fixed, otherwise the whole image. Back cancels.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {

    /** Longest side the image is decoded at; bigger images are sampled down by powers of two. */
    private static final int MAX_SIZE = 2048;

    /** JPEG quality of the cropped image. */
    private static final int QUALITY = 90;

    private Bitmap bitmap;
    private Rect cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        try {
            bitmap = load((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
        } catch (IOException | RuntimeException e) {
            finishWith(null, e);
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Any fixed aspect ratio gives a centred square here that the user cannot move or resize,
        // whereas the library keeps the X:Y ratio it is given (1:1 by default) and still lets the
        // user drag and resize the crop window.
        if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            int side = Math.min(width, height);
            cropRect = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        } else {
            cropRect = new Rect(0, 0, width, height);
        }

        CropPreview preview = new CropPreview(this, cropRect);
        preview.setImageBitmap(bitmap);
        Button crop = new Button(this);
        CharSequence buttonTitle = intent.getCharSequenceExtra(CropImage.EXTRA_BUTTON_TITLE);
        crop.setText(buttonTitle != null ? buttonTitle : "Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** Writes the crop rectangle of the image to the output URI and returns it. */
    private void crop() {
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        try {
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
            OutputStream out = getContentResolver().openOutputStream(output);
            cropped.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.close();
        } catch (IOException | RuntimeException e) {
            finishWith(null, e);
            return;
        }
        finishWith(output, null);
    }

    private void finishWith(Uri uri, Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT_URI, uri);
        result.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }

    /** Decodes the image at most MAX_SIZE on its longest side and turns it upright. */
    private Bitmap load(Uri source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = getContentResolver().openInputStream(source);
        Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (decoded == null) {
            throw new IOException("Not an image: " + source);
        }

        Matrix matrix = new Matrix();
        try {
            in = getContentResolver().openInputStream(source);
            ExifInterface exif = new ExifInterface(in);
            in.close();
            if (exif.isFlipped()) {
                matrix.postScale(-1, 1);
            }
            matrix.postRotate(exif.getRotationDegrees());
        } catch (IOException | RuntimeException e) {
            // No EXIF: the image is used as stored.
        }
        if (matrix.isIdentity()) {
            return decoded;
        }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }

    /** The image fitted into the view, with the crop rectangle outlined and the rest dimmed. */
    private static class CropPreview extends ImageView {
        private final RectF crop;
        private final Paint dim = new Paint();
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

        CropPreview(Context context, Rect crop) {
            super(context);
            this.crop = new RectF(crop);
            dim.setColor(Color.argb(119, 0, 0, 0));
            outline.setColor(Color.WHITE);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getDrawable() == null) {
                return;
            }
            // The image matrix maps drawable pixels to the view; the drawable may be density
            // scaled against the bitmap.
            Matrix toView = new Matrix();
            Bitmap shown = ((BitmapDrawable) getDrawable()).getBitmap();
            toView.setScale(getDrawable().getIntrinsicWidth() / (float) shown.getWidth(),
                    getDrawable().getIntrinsicHeight() / (float) shown.getHeight());
            toView.postConcat(getImageMatrix());
            toView.postTranslate(getPaddingLeft(), getPaddingTop());
            RectF image = new RectF(0, 0, shown.getWidth(), shown.getHeight());
            RectF rect = new RectF(crop);
            toView.mapRect(image);
            toView.mapRect(rect);
            canvas.drawRect(image.left, image.top, image.right, rect.top, dim);
            canvas.drawRect(image.left, rect.bottom, image.right, image.bottom, dim);
            canvas.drawRect(image.left, rect.top, rect.left, rect.bottom, dim);
            canvas.drawRect(rect.right, rect.top, image.right, rect.bottom, dim);
            canvas.drawRect(rect, outline);
        }
    }
}
