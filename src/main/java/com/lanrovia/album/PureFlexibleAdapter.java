package com.lanrovia.album;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import com.lanrovia.albumlist.AlbumItem;
import com.lanrovia.utils.AppLog;

public class PureFlexibleAdapter extends FlexibleAdapter {
    private final String tag = "PureFlexibleAdapter";

    public PureFlexibleAdapter(List list, Object listeners, boolean stableIds) {
        super(list, listeners, stableIds);
    }

    @Override
    public String onCreateBubbleText(int pos) {
        // Positions within the first scrollable headers read "Top", and those within the last
        // scrollable footers read "Bottom". Others use the section or album title, else the uppercased first
        // character of toString.
        if (pos < getScrollableHeaders().size())
            return "Top";
        else if (pos >= getItemCount() - getScrollableFooters().size())
            return "Bottom";

        IFlexible element = getItem(pos);
        if(element instanceof ImageItem)
            return ((ImageItem)element).getHeader().getHeader().getTitle();
        else if(element instanceof HeaderItem)
            return ((HeaderItem) element).getHeader().getTitle();
        else if(element instanceof AlbumItem){
            return ((AlbumItem) element).getTitle();
        }
        return element.toString().substring(0, 1).toUpperCase();
    }

    @Override
    protected void onPostFilter() {
        AppLog.debug(tag, "onPostFilter");
        try {
            // Headers are numbered from 1 in list order for ImageItem's position arithmetic.
            // Failures are logged so super.onPostFilter() still runs.
            int counter = 1;
            if (areHeadersShown()) {
                List headers = getHeaderItems();
                for (Object header : headers) {
                    ((HeaderItem) header).getHeader().setHeaderIndex(counter);
                    counter++;
                }
            }
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "onPostFilter");
        }
        super.onPostFilter();
    }
}
