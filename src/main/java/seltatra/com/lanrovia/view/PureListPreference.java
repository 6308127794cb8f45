/*
 * A ListPreference that replaces the stock dialog with its own layout: a title view and one
 * radio-button row per entry, with no OK or Cancel buttons. When the dialog view is built, the
 * stored value is read from default SharedPreferences under a key given by a custom attribute.
 * That value becomes selectedIndex, which decides which radio is drawn checked. Tapping a radio
 * writes its entry value under that key, updates the preference value if the change listener
 * agrees, and closes the dialog. A click on the list item itself goes through onItemClick and the
 * positive-result path of onDialogClosed instead.
 */
package seltatra.com.lanrovia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seltatra.lanrovia.R;

import java.util.ArrayList;

import com.lanrovia.utils.PureUtils;

public class PureListPreference extends ListPreference implements AdapterView.OnItemClickListener {
    public static final String TAG = "PureListPreference";
    Context context;
    OptionAdapter adapter = null;
    CharSequence[] entries;
    ArrayList<RadioButton> radioButtons;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Row index drawn as checked. It is set in onCreateDialogView and read by the adapter for each
     * row.
     */
    int selectedIndex;
    CharSequence[] entryValues;

    /**
     * Entry index that onDialogClosed commits; -1 from findIndexOfValue means there is nothing to
     * commit.
     */
    private int clickedIndex;
    private boolean matchByValue;
    /**
     * Key read from the custom attribute and used for the SharedPreferences read and write,
     * separate from the preference's own key.
     */
    private String preferenceKey;
    private boolean flatRows;
    private CharSequence dialogTitle;
    private LayoutInflater inflater;


    public PureListPreference(Context context1, AttributeSet attrs) {
        super(context1, attrs);
        context = context1;
        inflater = LayoutInflater.from(context);
        radioButtons = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // Attribute indexes follow the CustomListPreference styleable: 0 is flat rows, 1 is the
        // preference key, 2 is match by value. The TypedArray is recycled in finally even if a
        // read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomListPreference, 0, 0);
        try {
            // see the <declare-styleable> block in attrs.xml
            flatRows = ta.getBoolean(0, false);
            matchByValue = ta.getBoolean(2, false);
            preferenceKey = ta.getString(1);
        } finally {
            ta.recycle();

        }

    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // update the font colors
        final TextView text = (TextView) view.findViewById(android.R.id.title);
        if (text != null) {
            text.setTextColor(PureUtils.getTextPrimaryColor(text.getContext()));
            text.setSingleLine(false);

        }

        final TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setSingleLine(false);
            summary.setTextColor(PureUtils.getTextSecondaryColor(summary.getContext()));
        }
    }

    @Override
    protected View onCreateDialogView() {

        View dialogContainer = View.inflate(getContext(), R.layout.dialog_custom_list_preference, null);

        // Falls back to the preference title when no dialog title is set, because
        // onPrepareDialogBuilder clears the stock title.
        dialogTitle = getDialogTitle();
        if (dialogTitle == null) {
            dialogTitle = getTitle();
        }

        TextView titleView = (TextView) dialogContainer.findViewById(R.id.dialog_title);
        titleView.setText(dialogTitle);
        PureUtils.applyFonts(dialogContainer.findViewById(R.id.dialog_title));

        ListView lv = (ListView) dialogContainer.findViewById(android.R.id.list);
        entries = getEntries();
        entryValues = getEntryValues();


        // find the selected value
        if (matchByValue) {
            String sel = prefs.getString(preferenceKey, "");
            // Case-insensitive match against every entry value. If several match, the last one
            // wins; with no match, selectedIndex keeps its previous value.
            for (int i = 0; i < getEntryValues().length; i++) {
                if (sel.equalsIgnoreCase(getEntryValues()[i].toString())) {
                    selectedIndex = i;
                }
            }
        } else {
            try {
                // The stored string is first read as an index, so "2" selects the third entry. A
                // value such as "grid" fails to parse and is matched against the entry values
                // below.
                selectedIndex = Integer.parseInt(prefs.getString(preferenceKey, "0")); // using zero as default
            } catch (NumberFormatException e) {
                // not a stored index, so match the stored value instead
                String sel = prefs.getString(preferenceKey, "");
                for (int i = 0; i < getEntryValues().length; i++) {
                    if (sel.equalsIgnoreCase(getEntryValues()[i].toString())) {
                        selectedIndex = i;
                    }
                }
            }
        }
        // fall back to the first entry for negative indexes
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        adapter = new OptionAdapter(context);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list's own checked item comes from the preference's current value via
        // findIndexOfValue, independent of selectedIndex, which drives the radio buttons.
        lv.setItemChecked(findIndexOfValue(getValue()), true);
        lv.setOnItemClickListener(this);

        return dialogContainer;
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Without entries or entry values, the stock dialog setup is used unchanged.
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }

        // Starts from the current value's index, which is -1 if the value is not among the entry
        // values.
        clickedIndex = findIndexOfValue(getValue());

        // Clear default buttons and click listener
        builder.setTitle(null);
        // With the buttons removed, a choice is made only by tapping a row, and the custom view
        // supplies its own title.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        clickedIndex = position;
        // Simulates the positive button so onDialogClosed receives a positive result and commits
        // clickedIndex, then closes the dialog.
        PureListPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        getDialog().dismiss();
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Commits only on a positive result with a real index. callChangeListener lets a
        // registered listener reject the new value before setValue stores it.
        if (positiveResult && clickedIndex >= 0 && getEntryValues() != null) {

            String value = getEntryValues()[clickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }


    private class OptionAdapter extends BaseAdapter {

        public OptionAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RowHolder row;
            if (view == null) {
                view = inflater.inflate(R.layout.custom_list_preference_row, parent, false);
                row = new RowHolder(view, position);
                view.setTag(row);
            } else {
                // A recycled row takes this position's id and label.
                row = (RowHolder) view.getTag();
                row.radioButton.setId(position);
                row.radioButton.setText(entries[position]);
            }
            //update the rb on draw
            row.radioButton.setChecked(position == selectedIndex);
            return view;
        }

        class RowHolder {
            private RadioButton radioButton = null;

            RowHolder(View row, final int position) {
                radioButton = (RadioButton) row.findViewById(R.id.custom_list_view_row_radio_button);
                // The id doubles as the row's position. The click handler reads it back to pick
                // the entry value, and getView overwrites it for recycled rows.
                radioButton.setId(position);

                // custom fonts only for non-flat rows
                if (!flatRows) {
                    PureUtils.applyFonts(row);
                }

                radioButton.setText(entries[position]);
                radioButtons.add(radioButton);

                radioButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        radioButton.setChecked(true);

                        int id = v.getId();

                        // store the chosen value
                        String strValue = entryValues[id].toString();
                        // The value is written under the custom key with apply, which queues the
                        // write rather than waiting for it.
                        editor.putString(preferenceKey, strValue);

                        editor.apply();

                        // callChangeListener can stop setValue, but the SharedPreferences write
                        // above has already been applied.
                        if (callChangeListener(strValue)) {
                            setValue(strValue);
                        }
                        getDialog().dismiss();
                    }
                });

            }
        }
    }
}
