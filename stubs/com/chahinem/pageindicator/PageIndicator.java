/*
 * Stand-in for PageIndicator (com.chahinem:pageindicator), which no registry serves. A View that
 * draws one dot per item of the RecyclerView it is attached to, the centred item's dot larger and
 * darker. When the dots do not fit, it shows the run of dots around the current one.
 */
package com.chahinem.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private final float dotSpacing;
    private RecyclerView recyclerView;
    private int count;
    private int current;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Dot size, spacing and colours are fixed here, and attrs goes only to the View
        // constructor, so any of the library's own XML attributes set on this view in a layout
        // have no effect in this stub. In the library, these values can be set from those
        // attributes.
        float density = context.getResources().getDisplayMetrics().density;
        dotSize = 6 * density;
        dotSpacing = 14 * density;
        dotPaint.setColor(0x66808080);
        selectedPaint.setColor(0xFF606060);
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        count = adapter != null ? adapter.getItemCount() : 0;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    update();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    update();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    update();
                }
            });
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                update();
            }
        });
        update();
    }

    private void update() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        count = adapter != null ? adapter.getItemCount() : 0;
        // The current item is the child whose centre is nearest the list's centre.
        float centre = recyclerView.getWidth() / 2f;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centre);
            int position = recyclerView.getChildAdapterPosition(child);
            if (distance < best && position != RecyclerView.NO_POSITION) {
                best = distance;
                current = position;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        int fitting = Math.max(1, (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) / dotSpacing));
        int shown = Math.min(count, fitting);
        int first = Math.max(0, Math.min(current - shown / 2, count - shown));
        float startX = getWidth() / 2f - (shown - 1) * dotSpacing / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < shown; i++) {
            boolean selected = first + i == current;
            canvas.drawCircle(startX + i * dotSpacing, y, selected ? dotSize * 0.75f : dotSize / 2f, selected ? selectedPaint : dotPaint);
        }
    }
}
