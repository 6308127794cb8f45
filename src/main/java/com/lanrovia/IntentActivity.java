/*
 * Receives edit intents: a file or content URI is handed as a string to EditImageActivity, and any
 * other edit request closes this screen straight away. Intents with another action pass through
 * onCreate without being finished.
 */
package com.lanrovia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import seltatra.com.lanrovia.imageeditor.EditImageActivity;

/**
 * Wrapper class which handles intents
 */

public class IntentActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Calling equalsIgnoreCase on the constant tolerates a null action.
        if (Intent.ACTION_EDIT.equalsIgnoreCase(intent.getAction()))
        {
            Uri uri = intent.getData();
            if (uri != null && ("file".equalsIgnoreCase(uri.getScheme()) || "content".equalsIgnoreCase(uri.getScheme())))
            {
                EditImageActivity.start(this, uri.toString());
                finish();
            }
            else
            {
                finish();
            }
        }

    }

}
