package com.lanrovia.album;

import java.util.List;

import com.lanrovia.albumlist.AlbumItem;
import com.lanrovia.utils.AppLog;

public class PureFlexibleAdapter extends eu.davidea.flexibleadapter.b_2 {
    private final String tag = "PureFlexibleAdapter";

    public PureFlexibleAdapter(List list, Object listeners, boolean stableIds) {
        super(list, listeners, stableIds);
    }

    @Override
    public String b_(int pos) {
        // Positions within the first g().size() read "Top", and those within the last h().size()
        // read "Bottom". Others use the section or album title, else the uppercased first
        // character of toString.
        if (pos < g().size())
            return "Top";
        else if (pos >= a() - h().size())
            return "Bottom";

        eu.davidea.flexibleadapter.b.e element = j(pos);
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
    protected void A() {
        AppLog.debug(tag, "onPostFilter");
        try {
            // Headers are numbered from 1 in list order for ImageItem's position arithmetic.
            // Failures are logged so super.A() still runs.
            int counter = 1;
            if (j()) {
                List headers = i();
                for (Object header : headers) {
                    ((HeaderItem) header).getHeader().setHeaderIndex(counter);
                    counter++;
                }
            }
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "onPostFilter");
        }
        super.A();
    }
}
