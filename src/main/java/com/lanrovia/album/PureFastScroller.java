package com.lanrovia.album;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanrovia.AppAttrs;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.PureUtils;

/**
 * Fast scroller whose bubble label comes from i.b_ for an item position, and whose handle is
 * placed from the list's scroll offset.
 */
public class PureFastScroller extends eu.davidea.a.b_2 {
    private int scrollerHeight = 0;
    private boolean fastScrollEnabled;

    public PureFastScroller(Context context) {
        super(context);
    }

    public PureFastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, AppAttrs.ListPreferenceStyleable.PureFastScroller, 0, 0);
        try {
            // Reads index 0 of the styleable, which is false when the attribute is absent. The
            // finally block recycles the array even if reading throws.
            fastScrollEnabled = array.getBoolean(0, false);
        } finally {
            array.recycle();
        }
    }

    public PureFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // scrollerHeight stays 0 unless that attribute was true. It is then refreshed on every
        // size change.
        if (fastScrollEnabled) {
            scrollerHeight = PureUtils.getActionBarSize(getContext());
        }
    }

    @Override
    protected void a() {
        // The flag is set before the listener is built, so later calls return without creating a
        // second scroll listener.
        if (m) return;
        m = true;
        setClipChildren(false);
        t_2 = new RecyclerView.n() {
            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                if (!isEnabled())
                    return;
                if (a == null
                        || b.isSelected()
                        || recyclerView == null)
                    return;
                int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                int verticalScrollRange = recyclerView.computeVerticalScrollRange();
                // For example, offset 1000 with range 3000 and d_3 1000 gives 0.5, which places
                // the handle at 500.
                float proportion = (float) verticalScrollOffset
                        / ((float) verticalScrollRange - d_3);

                setBubbleAndHandlePosition(d_3 * proportion);

                if (f == 0 || dy == 0 || Math.abs(dy) > f || s.a()) {
                    d();
                    if (n_2)
                        maybeHideBubble();
                }
            }
        };
    }

    @Override
    protected void a(int itemPosition) {
        if (a != null && o) {
            String text = i.b_(itemPosition);
            if (text != null){
                a.setVisibility(VISIBLE);
                // Each time text is shown, its size is reset to 20sp. A null label hides the
                // bubble instead.
                a.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                a.setText(text);
            } else {
                a.setVisibility(GONE);
            }
        }
    }
    private void maybeHideBubble(){
        if (n_2)
            e();
    }

    @Override
    protected void setBubbleAndHandlePosition(float y) {
        int bubbleHeight = b.getHeight();
        int position = (int) y;
        int finalY = position - bubbleHeight;
        // When the handle would start above zero, it is centred on y instead. With y 20 and height
        // 60 this gives -10 rather than -40.
        if (finalY < 0)
            finalY = position - (bubbleHeight / 2);
        AppLog.debug("dev", "sethandle finalY %s", finalY);
        b.setY(b(0, d_3 - bubbleHeight, finalY));
        if (a != null && q_2 == RecyclerView.SCROLL_STATE_IDLE) {
            int bubbleY = (int) (y - a.getHeight());
            a.setY(b(a
                            .getHeight() / 2, d_3 - (bubbleHeight / 2) - (a.getHeight() / 2),
                    bubbleY));
        }
    }
}
