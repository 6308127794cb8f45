/*
 * Base for map screens. It owns the markers list and replaces it in one step with updateMarkers.
 * That method diffs the old list against the new one with MarkerDiffCallback and hands the result
 * to the subclass's applyDiffResult.
 */
package com.lanrovia.maps;

import android.support.v7.util.DiffUtil;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import com.lanrovia.BaseGalleryActivity;

public abstract class MapBaseActivity extends BaseGalleryActivity {

    /**
     * Shared marker list; subclasses give this same instance to their manager, so positions here
     * serve as layer indices.
     */
    protected final List<MarkerData> markers = new ArrayList<>();

    /**
     * Passed to DiffUtil. It is false unless set, so a moved item is reported as a removal plus an
     * insert.
     */
    protected boolean detectMoves;

// -------------------------- OTHER METHODS --------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // No menu item is handled here; returning false leaves the selection to other handlers.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    protected void updateMarkers(final List<MarkerData> markersList) {
        // The diff must be computed before clear, since the callback reads markers itself as its
        // old list.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MarkerDiffCallback(markers, markersList), detectMoves);
        markers.clear();
        markers.addAll(markersList);
        applyDiffResult(diffResult);
    }

    abstract void applyDiffResult(final DiffUtil.DiffResult diffResult);

    public static class MarkerDiffCallback extends DiffUtil.Callback {

        private List<MarkerData> newList;

        private List<MarkerData> oldList;

// --------------------------- CONSTRUCTORS ---------------------------

        public MarkerDiffCallback(final List<MarkerData> oldList, final List<MarkerData> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList != null ? oldList.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newList != null ? newList.size() : 0;
        }

// -------------------------- OTHER METHODS --------------------------

        @Override
        public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
            // Two entries are the same item when their coordinates are equal; areContentsTheSame
            // then decides whether it needs a redraw.
            return newList.get(newItemPosition).getLatLng().equals(oldList.get(oldItemPosition).getLatLng());
        }

        @Override
        public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
            // Uses MarkerData.equals, which also compares title, colour and the selected flag.
            return newList.get(newItemPosition).equals(oldList.get(oldItemPosition));
        }
    }
}
