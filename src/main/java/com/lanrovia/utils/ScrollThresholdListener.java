/*
 * Fires onScrolledUp or onScrolledDown only once scrolling in one direction has covered more than
 * the paging touch slop. The tally resets when the list goes idle or the direction reverses.
 */
package com.lanrovia.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewConfiguration;

public abstract class ScrollThresholdListener extends PagingScrollListener
{
    private final int touchSlop;
    private int scrollDistance;

    public ScrollThresholdListener(Context context)
    {
        this.touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        if (newState == RecyclerView.SCROLL_STATE_IDLE)
        {
            this.scrollDistance = 0;
        }
    }

    @Override
    public final void onScrollUpBy(int dy)
    {
        // A negative tally keeps growing, while a switch from downward scrolling starts over at
        // dy. With a slop of 16, deltas -10 then -8 reach -18 and fire, and each further upward
        // delta fires again.
        this.scrollDistance = this.scrollDistance < 0 ? dy + this.scrollDistance : dy;
        if (this.scrollDistance < -this.touchSlop)
        {
            onScrolledUp();
        }
    }

    @Override
    public final void onScrollDownBy(int dy)
    {
        this.scrollDistance = this.scrollDistance > 0 ? dy + this.scrollDistance : dy;
        if (this.scrollDistance > this.touchSlop)
        {
            onScrolledDown();
        }
    }
}
