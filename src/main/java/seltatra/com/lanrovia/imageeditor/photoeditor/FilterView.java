/*
 * Keeps the last bitmap handed over by EditorListener, shows it, and returns it to bitmap
 * requests. Filter effects and presets change nothing.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The editor's filter preview layer, shown over the source image once a filter is chosen. This build
 * has no GL filter engine: the preview shows the source bitmap unchanged, and the bitmap it hands
 * back on request is that source.
 */
public class FilterView extends ImageView
{
    /**
     * Null until setSourceBitmap first runs, and null again whenever the source layer passes on an
     * empty image.
     */
    private Bitmap sourceBitmap;

    public FilterView(Context context) {
        super(context);
    }

    void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    /**
     * Without a filter engine the effect leaves the preview as the source bitmap.
     */
    void setFilterEffect(FilterEffect effect) {
    }

    /**
     * Without a filter engine every preset shows the source bitmap as it is.
     */
    void setFilterPreset(FilterPreset preset) {
    }

    /**
     * Answered at once on the calling thread, before requestBitmap returns; the request gets null
     * when no source has been set.
     */
    void requestBitmap(BitmapRequest request) {
        request.onBitmapReady(sourceBitmap);
    }
}
