package com.lanrovia.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class PureStaggeredManager extends StaggeredGridLayoutManager {

    private RecyclerView.SmoothScroller smoothScroller;

    public PureStaggeredManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Only this constructor builds the scroller; smoothScrollToPosition depends on it being set.
     */
    public PureStaggeredManager(int spanCount, int orientaion, Context context) {
        super(spanCount, orientaion);
        this.smoothScroller = new eu.davidea.flexibleadapter.common.d(context, this);

    }

    /**
     * One scroller instance is retargeted and restarted on every call. The recyclerView and state
     * arguments are not used.
     */
    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView,
                                       final RecyclerView.State state, final int position) {
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
