/*
 * Tells an EditorListener each time any of the three ImageView image setters replaces the image,
 * and passes the image as a bitmap. getBitmap gives back a bitmap drawable's own bitmap and draws
 * every other drawable into a new one.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * The editor's bottom layer: the image being edited. Every new image set on it is passed to its
 * listener, and getBitmap gives the current image back as a bitmap.
 */
public class SourceImageView extends ImageView
{
    /**
     * At most one listener is held; setting another replaces it, and null stops the notices.
     */
    private EditorListener listener;

    public SourceImageView(Context context) {
        super(context);
    }

    void setOnImageChangedListener(EditorListener listener) {
        this.listener = listener;
    }

    // setImageBitmap goes through setImageDrawable; resources and URIs do not.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The notice comes after super has stored the drawable, so getBitmap reads the new image
        // and not the old one.
        imageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageChanged();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        imageChanged();
    }

    private void imageChanged() {
        // The ImageView constructor may set an image before any listener is attached.
        if (listener != null) {
            listener.onImageChanged(getBitmap());
        }
    }

    /**
     * The bitmap of a bitmap image itself; any other drawable is drawn into a new bitmap of its own
     * size (or of the view's size when it has none). Null without an image.
     */
    Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // A bitmap drawable's bitmap is returned as it is, with no drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // An intrinsic size of zero or less counts as none, as with a ColorDrawable (-1). The
        // view's size is used instead: a view laid out at 200x100 gives a 200x100 bitmap.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        // Before layout the view measures 0, so a drawable without a size gives null here.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds are saved and restored around the draw because the view places the image on
        // screen with them; drawing at 0,0 with the bitmap's size would otherwise move it.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
