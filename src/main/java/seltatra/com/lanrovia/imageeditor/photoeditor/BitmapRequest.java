/*
 * Carries one caller's callback together with the editor it belongs to. It reads the editor's
 * package-private sourceView and filterView fields directly, so it has to stay in this package.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A request to the filter layer for its filtered image. When the image is ready it becomes the
 * editor's source, the filter preview is hidden again, and the caller's callback gets it.
 */
class BitmapRequest
{
    private final PhotoEditorView editorView;
    private final BitmapCallback callback;

    BitmapRequest(PhotoEditorView editorView, BitmapCallback callback) {
        this.editorView = editorView;
        this.callback = callback;
    }

    /**
     * The source is replaced and the filter layer hidden before the callback runs, so the caller
     * sees the editor already showing the new image.
     */
    void onBitmapReady(Bitmap bitmap) {
        editorView.sourceView.setImageBitmap(bitmap);
        editorView.filterView.setVisibility(View.GONE);
        callback.onBitmapReady(bitmap);
    }
}
