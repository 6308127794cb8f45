/*
 * Runs a two-step flow that sets the drawer background: onCreate opens the system image picker,
 * the picked URI goes to the cropper with an output URI from PureUtils.createCaptureUri, and the
 * cropped URI is saved under the drawer background preference and posted as a sticky UriEvent.
 * Every path through onActivityResult finishes the activity, except the one that launches the crop
 * screen.
 */
package com.lanrovia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.theartofdev.edmodo.cropper.CropImage;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.PureUtils;

public class PickImageActivity extends BaseGalleryActivity
{
    /**
     * Request codes telling the picker result apart from the crop result in onActivityResult.
     */
    private static final int SELECT_IMAGE = 12345;
    private static final int CROP_IMAGE = 23456;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated activity already has its picker or crop screen open.
        if (savedInstanceState != null) return;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            if (requestCode == SELECT_IMAGE && data != null)
            {
                Uri uri = data.getData();
                if(uri != null)
                {
                    Uri outputURI = PureUtils.createCaptureUri();
                    // Free aspect ratio, flip and rotate allowed, single-touch gestures, and a
                    // Save button that writes to outputURI.
                    Intent intent = CropImage.activity(uri)
                            .setActivityMenuIconColor(Color.WHITE)
                            .setActivityTitle("EDIT")
                            .setAllowFlipping(true)
                            .setAllowRotation(true)
                            .setAutoZoomEnabled(true)
                            .setMultiTouchEnabled(false)
                            .setOutputUri(outputURI)
                            .setFixAspectRatio(false)
                            .setCropMenuCropButtonTitle("Save")
                            .getIntent(this);
                    startActivityForResult(intent, CROP_IMAGE);
                    super.onActivityResult(requestCode, resultCode, data);
                    // Returning here keeps the activity alive to receive the crop result; falling
                    // through would finish it before the cropper returns.
                    return;
                }
            }
            else if( requestCode == CROP_IMAGE && data != null)
            {
                // Only a non-null cropped URI is stored.
                Uri outputURI = CropImage.getActivityResult(data).getUri();
                if(outputURI != null)
                {
                    preferences.edit().putString(getString(R.string.pref_drawer_background), outputURI.toString()).apply();
                    // A sticky post is kept by EventBus, so a subscriber that registers later
                    // still receives the new background URI.
                    EventBus.getDefault().postSticky(new AppEvent.UriEvent(outputURI));
                    super.onActivityResult(requestCode, resultCode, data);
                    finish();
                }
            }
        }
        // Whatever else came back (a cancel, a crop error, no image) closes the screen too.
        if (!isFinishing())
        {
            finish();
        }
    }
}
