/*
 * Stand-in for DiscreteScrollView (com.yarolegovich:discrete-scrollview), which no registry
 * serves. A horizontal RecyclerView that snaps one item to its centre (PagerSnapHelper), settles a
 * fling in the item transition time, tells its OnItemChangedListeners which item is centred, and
 * hands every child with its distance from the centre (-1..1) to the item transformer.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private final PagerSnapHelper snapHelper;
    private DiscreteScrollItemTransformer itemTransformer;
    private int itemTransitionTimeMillis = 300;
    private int currentPosition = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The library lays its items out with its own layout manager and refuses any other set on
        // the view; this stub uses a plain horizontal LinearLayoutManager and does not guard
        // setLayoutManager.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        snapHelper = new PagerSnapHelper() {
            @Override
            protected LinearSmoothScroller createSnapScroller(final LayoutManager layoutManager) {
                return new LinearSmoothScroller(getContext()) {
                    @Override
                    protected void onTargetFound(View targetView, State state, Action action) {
                        int[] distance = calculateDistanceToFinalSnap(layoutManager, targetView);
                        action.update(distance[0], distance[1], itemTransitionTimeMillis, new DecelerateInterpolator());
                    }
                };
            }
        };
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifyIfCurrentItemChanged();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformation();
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        currentPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransformation();
        // The first layout of an adapter reports its centred item, posted (as the library does)
        // so that listeners may change other views after this layout pass.
        if (currentPosition == NO_POSITION && getScrollState() == SCROLL_STATE_IDLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    notifyIfCurrentItemChanged();
                }
            });
        }
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> onItemChangedListener) {
        onItemChangedListeners.add(onItemChangedListener);
    }

    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformation();
    }

    private void applyItemTransformation() {
        if (itemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float position = ((child.getLeft() + child.getRight()) / 2f - centre) / child.getWidth();
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyIfCurrentItemChanged() {
        View centred = getLayoutManager() != null ? snapHelper.findSnapView(getLayoutManager()) : null;
        if (centred == null) {
            return;
        }
        ViewHolder holder = getChildViewHolder(centred);
        int position = holder.getAdapterPosition();
        if (position == NO_POSITION || position == currentPosition) {
            return;
        }
        currentPosition = position;
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        /**
         * Called when the centred item changes, and once for the first centred item of an adapter.
         */
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
