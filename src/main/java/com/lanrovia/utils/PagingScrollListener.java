/*
 * RecyclerView scroll listener that maps each scroll event to optional hooks for reaching the top
 * or bottom and for scrolling up or down. The delta passes through onScrollUpBy or onScrollDownBy
 * first, which subclasses can override to filter before onScrolledUp or onScrolledDown fires.
 */
package com.lanrovia.utils;

import android.support.v7.widget.RecyclerView;

public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {

    public void onReachedTop() {
    }

    public void onReachedBottom() {
    }

    public void onScrolledUp() {
    }

    public void onScrolledDown() {
    }

    public void onScrollUpBy(int dy) {
        onScrolledUp();
    }

    public void onScrollDownBy(int dy) {
        onScrolledDown();
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {

        // A list that can't scroll either way reports only the top.
        if (!rv.canScrollVertically(-1)) {
            onReachedTop();
        }
        else if (!rv.canScrollVertically(1)) {
            onReachedBottom();
        }

        if (dy < 0) {
            onScrollUpBy(dy);
        }
        else if (dy > 0) {
            onScrollDownBy(dy);
        }

    }
}
