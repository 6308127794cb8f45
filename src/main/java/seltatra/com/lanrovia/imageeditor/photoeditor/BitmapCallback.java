/*
 * Single-method callback; BitmapRequest.onBitmapReady calls it last.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.graphics.Bitmap;

/**
 * Receives the editor's image from PhotoEditorView.getBitmapAsync.
 */
public interface BitmapCallback
{
    void onBitmapReady(Bitmap bitmap);
}
