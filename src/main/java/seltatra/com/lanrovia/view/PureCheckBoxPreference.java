/*
 * A CheckBoxPreference that, once the standard row is bound, recolours its title and summary with
 * the app's primary and secondary text colours. It also lets both lines wrap.
 */
package seltatra.com.lanrovia.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanrovia.utils.PureUtils;

public class PureCheckBoxPreference extends CheckBoxPreference {
    public PureCheckBoxPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }


    public PureCheckBoxPreference(Context context, AttributeSet attrs,
                                  int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public PureCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PureCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // The base class fills the row first, so the styling below is applied to views that are
        // already bound.
        super.onBindView(view);

        final TextView text = (TextView) view.findViewById(android.R.id.title);
        // Both views are looked up by the platform ids and skipped if the row layout lacks them.
        if (text != null) {
            text.setTextColor(PureUtils.getTextPrimaryColor(text.getContext()));
            // Turning off single-line mode lets long titles wrap instead of being cut off.
            text.setSingleLine(false);

        }

        final TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setSingleLine(false);
            summary.setTextColor(PureUtils.getTextSecondaryColor(summary.getContext()));
        }
    }
}
