/*
 * Extends FlexibleAdapter's FastScroller with its own scroll listener, bubble text and handle
 * placement. init installs a listener that turns the RecyclerView's scroll offset into a handle
 * position. It then shows the scrollbar and, when auto-hide is on, hides it again.
 * updateBubbleText shows the bubble with text from the bubble text creator, or hides it when that
 * text is null. The fastScrollEnabled attribute decides whether onSizeChanged records the action
 * bar size.
 */
package com.lanrovia.album;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.seltatra.lanrovia.R;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.PureUtils;

import eu.davidea.fastscroller.FastScroller;

/**
 * Fast scroller whose bubble label comes from the bubble text creator for an item position, and
 * whose handle is placed from the list's scroll offset.
 */
public class PureFastScroller extends FastScroller {
    private int scrollerHeight = 0;
    private boolean fastScrollEnabled;

    public PureFastScroller(Context context) {
        super(context);
    }

    public PureFastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PureFastScroller, 0, 0);
        try {
            // Reads fastScrollEnabled, which is false when the attribute is absent. The
            // finally block recycles the array even if reading throws.
            fastScrollEnabled = array.getBoolean(R.styleable.PureFastScroller_fastScrollEnabled, false);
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
        if (fastScrollEnabled) {
            scrollerHeight = PureUtils.getActionBarSize(getContext());
        }
    }

    @Override
    protected void init() {
        // The isInitialized guard turns repeat calls into no-ops, so only one scroll listener is
        // ever created.
        if (isInitialized) return;
        isInitialized = true;
        setClipChildren(false);
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isEnabled())
                    return;
                // Skips repositioning while the handle is selected, as during a drag, so the
                // scroll position does not fight the user's drag.
                if (bubble == null
                        || handle.isSelected()
                        || recyclerView == null)
                    return;
                int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                int verticalScrollRange = recyclerView.computeVerticalScrollRange();
                // For example, offset 1000 with range 3000 and height 1000 gives 0.5, which places
                // the handle at 500.
                float proportion = (float) verticalScrollOffset
                        / ((float) verticalScrollRange - height);

                setBubbleAndHandlePosition(height * proportion);

                // The scrollbar is shown when there is no threshold, on zero dy, when |dy| exceeds
                // the threshold, or while it is already animating. For example, threshold 10 with
                // dy 4 leaves it unchanged.
                if (minimumScrollThreshold == 0 || dy == 0 || Math.abs(dy) > minimumScrollThreshold || scrollbarAnimator.isAnimating()) {
                    showScrollbar();
                    // maybeHideBubble checks autoHideEnabled again and calls hideScrollbar, so
                    // each qualifying scroll is followed by a hide when auto-hide is on.
                    if (autoHideEnabled)
                        maybeHideBubble();
                }
            }
        };
    }

    @Override
    protected void updateBubbleText(int itemPosition) {
        if (bubble != null && bubbleEnabled) {
            String text = bubbleTextCreator.onCreateBubbleText(itemPosition);
            // A null text hides the bubble instead of showing it empty. The text size is reset to
            // 20sp on each update.
            if (text != null){
                bubble.setVisibility(VISIBLE);
                bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                bubble.setText(text);
            } else {
                bubble.setVisibility(GONE);
            }
        }
    }
    private void maybeHideBubble(){
        if (autoHideEnabled)
            hideScrollbar();
    }

    @Override
    protected void setBubbleAndHandlePosition(float y) {
        // bubbleHeight holds the handle's height, not the bubble's.
        int bubbleHeight = handle.getHeight();
        int position = (int) y;
        int finalY = position - bubbleHeight;
        // Near the top the handle is centred on y instead of sitting above it. With handle height
        // 100 and y 40, finalY is -60, so it becomes 40-50 = -10 and is then clamped to 0.
        if (finalY < 0)
            finalY = position - (bubbleHeight / 2);
        AppLog.debug("dev", "sethandle finalY %s", finalY);
        handle.setY(getValueInRange(0, height - bubbleHeight, finalY));
        // The bubble moves only in ADJACENT mode. It is placed its own height above y and kept
        // between half its height and height minus half the handle and half the bubble.
        if (bubble != null && bubblePosition == FastScrollerBubblePosition.ADJACENT) {
            int bubbleY = (int) (y - bubble.getHeight());
            bubble.setY(getValueInRange(bubble
                            .getHeight() / 2, height - (bubbleHeight / 2) - (bubble.getHeight() / 2),
                    bubbleY));
        }
    }
}
