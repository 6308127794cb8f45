/*
 * Turns an AlbumHeader into a section header row for a FlexibleAdapter list. createViewHolder
 * builds a sticky HeaderViewHolder that applies fonts and paints the row in this item's colour.
 * bindViewHolder writes the title and stores the bound adapter position back on the AlbumHeader.
 * Equality and hashing use only the header's title, so the title serves as the header's identity
 * in the adapter.
 */
package com.lanrovia.album;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.seltatra.lanrovia.R;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import seltatra.com.lanrovia.model.AlbumHeader;
import com.lanrovia.utils.PureUtils;

public class HeaderItem extends AbstractHeaderItem {
    private AlbumHeader header;
    /**
     * Background colour for the row. It is applied only in HeaderViewHolder's constructor, so a
     * rebind does not repaint an existing holder.
     */
    private int color;

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItem(adapter, (HeaderViewHolder) holder, position, payloads);
    }

    public HeaderItem(AlbumHeader header, int color) {
        this.header = header;
        // Marks the header enabled and not hidden.
        setEnabled(true);
        setHidden(false);
        this.color = color;
    }

    AlbumHeader getHeader(){
        return header;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HeaderItem that = (HeaderItem) o;
        // Two headers with the same title count as equal whatever their other data. header and its
        // title must be non-null here and in hashCode, or a NullPointerException follows.
        return this.header.getTitle().equals(that.header.getTitle());
    }

    @Override
    public int hashCode() {
        return this.header.getTitle().hashCode();
    }

    public HeaderViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        // The third argument asks FlexibleViewHolder for sticky-header behaviour.
        return new HeaderViewHolder(view, adapter, true);
    }

    public void bindItem(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleView.setText(header.getTitle());
        // Each bind writes the holder's adapter position into the AlbumHeader, so it keeps the
        // value from the latest binding.
        getHeader().setPosition(holder.getAdapterPosition());
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Returning the whole span count makes the header fill a grid row, for example 4 of 4
        // columns.
        return spanCount;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.header_layout;
    }

    class HeaderViewHolder extends FlexibleViewHolder {
        private TextView titleView;

        HeaderViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
            super(view, adapter, stickyHeader);
            titleView = (TextView) view.findViewById(R.id.header_title);
            PureUtils.applyFonts(view);
            // color is read from the enclosing HeaderItem, the one whose createViewHolder made
            // this holder.
            view.setBackgroundColor(color);
        }
    }
}
