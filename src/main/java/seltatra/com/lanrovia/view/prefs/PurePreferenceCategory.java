/*
 * A preference category header restyled once, when its view is created. It gets 2 dp side margins,
 * 5 dp elevation and a bold italic title at the text_small size with app fonts. Because the
 * styling lives in onCreateView and not onBindView, a reused header view keeps it; onBindView adds
 * nothing beyond super.
 */
package seltatra.com.lanrovia.view.prefs;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltatra.lanrovia.R;

import com.lanrovia.App;
import com.lanrovia.utils.PureUtils;

public class PurePreferenceCategory extends PreferenceCategory {

    public PurePreferenceCategory(Context context) {
        super(context);
    }

    public PurePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PurePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PurePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View root =  super.onCreateView(parent);

        // The margins are in pixels, converted from dp by App.dpToPx.
        LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLayoutParams.leftMargin = App.getInstance().dpToPx(2);
        cardLayoutParams.rightMargin = App.getInstance().dpToPx(2);


        // A copy of the card params, so the root gets the same width, height and margins.
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(cardLayoutParams);

        root.setLayoutParams(rootLayoutParams);
        // setElevation takes pixels and needs Android 5.0 or later.
        root.setElevation(App.getInstance().dpToPx(5));

        TextView title = (TextView)root.findViewById(android.R.id.title);
        if(title != null){
            title.setTypeface(null, Typeface.BOLD_ITALIC);
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels; passing the
            // value as sp would scale it twice.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getInstance().getResources().getDimension(R.dimen.text_small));
            PureUtils.applyFonts(title);
        }

        return root;
    }
}
