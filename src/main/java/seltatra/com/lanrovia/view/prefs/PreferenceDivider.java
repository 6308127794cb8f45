/*
 * Draws a settings row as a thin divider: it takes the default preference view, resizes it to the
 * divider height and sets the category divider drawable as its background.
 */
package seltatra.com.lanrovia.view.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.seltatra.lanrovia.R;

import com.lanrovia.utils.AppLog;

public class PreferenceDivider extends Preference {

    public PreferenceDivider(Context context) {
        super(context);
    }

    public PreferenceDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        Resources r = getContext().getResources();
        View v = super.onCreateView(parent);
        try {

            // AbsListView params are used because the classic preference screen hosts its rows in
            // a ListView; width fills, height comes from the divider_height dimension.
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, r.getDimensionPixelSize(R.dimen.divider_height)));
            v.setBackground(r.getDrawable(R.drawable.preference_category_divider, null));

        } catch (Exception e) {
            // On failure the error is logged and the unstyled view is still returned, so the row
            // still appears.
            AppLog.errorWithCause("PreferenceDivider",e,"onCreateView");
        }
        return v;
    }
}
