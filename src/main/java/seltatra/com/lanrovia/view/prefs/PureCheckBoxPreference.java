/*
 * A check box preference that restyles its row on each bind. Title and summary both wrap onto
 * several lines, and PureUtils gives them app fonts. The title is bold italic in the primary text
 * color, and the summary uses the secondary color.
 */
package seltatra.com.lanrovia.view.prefs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import android.support.annotation.RequiresApi;

import com.lanrovia.utils.PureUtils;

public class PureCheckBoxPreference extends CheckBoxPreference {

    public PureCheckBoxPreference(Context context) {
        super(context);
    }

    public PureCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PureCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PureCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        // Styling runs after super.onBindView has filled the row, and again on every bind, because
        // a row view can be reused.
        super.onBindView(view);
        TextView title = (TextView)view.findViewById(android.R.id.title);
        // The title and summary are looked up by the framework ids and skipped when the layout
        // lacks them.
        if(title != null){
            title.setSingleLine(false);
            title.setTypeface(null, Typeface.BOLD_ITALIC);
            title.setTextColor(PureUtils.getTextPrimaryColor(title.getContext()));

            // applyFonts runs after setTypeface and picks the app font for that style.
            PureUtils.applyFonts(title);
        }

        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        if(summary != null){
            summary.setSingleLine(false);
            summary.setTextColor(PureUtils.getTextSecondaryColor(summary.getContext()));

            // The summary gets no explicit typeface style, so applyFonts works from its default
            // style.
            PureUtils.applyFonts(summary);
        }

    }
}
