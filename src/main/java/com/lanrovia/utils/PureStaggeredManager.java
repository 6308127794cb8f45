/*
 * Lays out a staggered grid whose smooth scrolling runs through a single TopSnappedSmoothScroller
 * from the FlexibleAdapter library. That scroller is made once in the constructor and reused for
 * every scroll request.
 */
package com.lanrovia.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import eu.davidea.flexibleadapter.common.TopSnappedSmoothScroller;

public class PureStaggeredManager extends StaggeredGridLayoutManager {

    /**
     * Shared across calls; each smooth scroll retargets this one instance instead of creating a
     * new scroller.
     */
    private RecyclerView.SmoothScroller smoothScroller;

    public PureStaggeredManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.smoothScroller = new TopSnappedSmoothScroller(context, this);
    }


    /**
     * Both constructors build the scroller; smoothScrollToPosition depends on it being set.
     */
    public PureStaggeredManager(int spanCount, int orientation, Context context) {
        super(spanCount, orientation);
        this.smoothScroller = new TopSnappedSmoothScroller(context, this);

    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView,
                                       final RecyclerView.State state, final int position) {
        // The target is set before startSmoothScroll because the scroller reads that position when
        // it starts. The state argument is not used.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
