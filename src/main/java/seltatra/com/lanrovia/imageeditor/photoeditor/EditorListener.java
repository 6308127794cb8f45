/*
 * Passes each new image of the source layer to the filter layer. SourceImageView calls
 * onImageChanged, which makes that bitmap, even a null one, the filter view's source.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.graphics.Bitmap;

/**
 * Hears the source layer of a PhotoEditorView: each new source image becomes the source of the
 * filter layer too, so a filter preview always starts from the current image.
 */
public class EditorListener
{
    private final PhotoEditorView editorView;

    EditorListener(PhotoEditorView editorView) {
        this.editorView = editorView;
    }

    void onImageChanged(Bitmap bitmap) {
        editorView.filterView.setSourceBitmap(bitmap);
    }
}
