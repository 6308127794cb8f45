/*
 * Lays out a photo editing surface of three stacked layers built in code: the source image, a
 * filter layer and a brush drawing layer. The filter and brush layers start hidden and are pinned
 * to the top and bottom of the source image, so they cover exactly the image area. Setting a
 * filter effect or preset shows the filter layer and feeds it the source bitmap before the effect.
 * getBitmapAsync asks the filter layer for its result while that layer is visible, and otherwise
 * returns the source bitmap at once.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.seltatra.lanrovia.R;

public class PhotoEditorView extends RelativeLayout
{


    /**
     * Bottom layer; the other two layers align to it through its view id 1.
     */
    SourceImageView sourceView;

    FilterView filterView;

    private BrushDrawingView brushView;

    public PhotoEditorView(Context context) {
        super(context);
        initViews(null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);


    }


    /**
     * Called by every constructor; attrs is null only from the code-only constructor, and then no
     * image is read from XML.
     */
    @SuppressLint("Recycle")
    private void initViews(@Nullable AttributeSet attrs) {

        //Source

        sourceView = new SourceImageView(getContext());
        // The ALIGN_TOP and ALIGN_BOTTOM rules below refer to this id, so changing it breaks the
        // overlay alignment.
        sourceView.setId(1);
        // With adjustViewBounds and WRAP_CONTENT height, the view's height follows the image's
        // aspect ratio, and the overlays copy that height.
        sourceView.setAdjustViewBounds(true);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PhotoEditorView);
            // Reads the first attribute of the PhotoEditorView styleable as the image source, so
            // it depends on the attribute order declared there.
            Drawable imgSrcDrawable = typedArray.getDrawable(0);
            if (imgSrcDrawable != null) {
                sourceView.setImageDrawable(imgSrcDrawable);
            }
            typedArray.recycle();
        }

        //Brush drawing view

        brushView = new BrushDrawingView(getContext());
        brushView.setVisibility(GONE);
        brushView.setId(2);

        LayoutParams brushParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        brushParams.addRule(CENTER_IN_PARENT, TRUE);
        // Pins the brush layer to the source image's top and bottom edges, so strokes map onto the
        // image area and not the whole layout.
        brushParams.addRule(ALIGN_TOP, 1);
        brushParams.addRule(ALIGN_BOTTOM, 1);

        filterView = new FilterView(getContext());
        filterView.setId(3);
        filterView.setVisibility(View.GONE);

        LayoutParams filterParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        filterParams.addRule(CENTER_IN_PARENT, TRUE);
        filterParams.addRule(ALIGN_TOP, 1);
        filterParams.addRule(ALIGN_BOTTOM, 1);


        // Registers an EditorListener bound to this layout on the source view.
        sourceView.setOnImageChangedListener(new EditorListener(this));

        // The order of addView sets the z-order: source at the bottom, filter above it, brush on
        // top, so strokes draw over the filtered image.
        addView(sourceView, params);
        addView(filterView, filterParams);
        addView(brushView, brushParams);
    }



    public BrushDrawingView getBrushDrawingView() {
        return brushView;
    }

    public ImageView getSource() {
        return sourceView;
    }



    /**
     * Shows the filter layer and gives it the current source bitmap before the effect is applied
     * to it.
     */
    void setFilterEffect(FilterEffect customEffect) {
        filterView.setVisibility(View.VISIBLE);
        filterView.setSourceBitmap(sourceView.getBitmap());
        filterView.setFilterEffect(customEffect);
    }

    /**
     * Same steps as the custom-effect overload, but with a preset filter.
     */
    void setFilterEffect(FilterPreset filterType) {
        filterView.setVisibility(View.VISIBLE);
        filterView.setSourceBitmap(sourceView.getBitmap());
        filterView.setFilterPreset(filterType);
    }




    /**
     * Retrieves the bitmap with filter. If the filter view is not shown, the source
     * bitmap will be returned.
     *
     * @param callback called with the composed bitmap as parameter
     */
    public void getBitmapAsync(@NonNull BitmapCallback callback) {
        // Visibility serves as the "filter applied" flag; nothing in this class hides the filter
        // layer again once a filter is set.
        if (filterView.getVisibility() == View.VISIBLE) {
            filterView.requestBitmap(new BitmapRequest(this,callback));
        } else {
            // In this branch the callback runs synchronously on the calling thread.
            callback.onBitmapReady(sourceView.getBitmap());
        }
    }




}
