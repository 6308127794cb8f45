/*
 * A plain preference whose row gets the same styling as the app's other preference rows: a
 * multi-line bold italic title in the primary text color, a multi-line summary in the secondary
 * color, and app fonts on both.
 */
package seltatra.com.lanrovia.view.prefs;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanrovia.utils.PureUtils;

public class PurePreference extends Preference {

    public PurePreference(Context context) {
        super(context);
    }

    public PurePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PurePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        // super fills the views first, and the styling repeats on every bind because row views can
        // be reused.
        super.onBindView(view);

        TextView title = (TextView)view.findViewById(android.R.id.title);
        // Each text view is styled only if the layout has it.
        if(title != null){
            title.setSingleLine(false);
            title.setTextColor(PureUtils.getTextPrimaryColor(title.getContext()));
            title.setTypeface(null, Typeface.BOLD_ITALIC);

            PureUtils.applyFonts(title);
        }

        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        if(summary != null){

            summary.setSingleLine(false);
            summary.setTextColor(PureUtils.getTextSecondaryColor(summary.getContext()));
            PureUtils.applyFonts(summary);
        }
    }
}
