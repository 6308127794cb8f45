/*
 * A ListPreference that replaces the stock dialog with a custom layout holding a title and a
 * radio-button list. When the dialog is built, the row to check is found from the shared
 * preference under prefKey, by matching entry values or by parsing an index. A tap on a list item
 * records the index and closes the dialog as if positive, and onDialogClosed saves the value. A
 * tap on a row's radio button writes the value to preferences itself and then closes.
 * onPrepareDialogBuilder strips the builder's title and buttons, so only the custom view shows.
 */
package seltatra.com.lanrovia.view.prefs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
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

    Context context;

    private LayoutInflater inflater;
    private CharSequence dialogTitleText;

    PureListAdapter adapter = null;
    SharedPreferences prefs;
    /**
     * Created once in the constructor and reused for every apply.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Gets each RadioButton made by a new row and is never cleared.
     */
    ArrayList<RadioButton> radioButtons;
    /**
     * Set by onItemClick, or reset to findIndexOfValue(getValue()) in onPrepareDialogBuilder; -1
     * when the value is not found, which blocks the save in onDialogClosed.
     */
    private int clickedIndex;
    /**
     * The row the adapter draws as checked; recomputed on each dialog build, but keeps its earlier
     * value when value matching finds nothing.
     */
    int selectedIndex;
    private boolean plainRows;  // when set, the row radio buttons are left unstyled
    private boolean valueMatch; // match the stored value against the entry values instead of parsing it as an index

    CharSequence[] entries;
    CharSequence[] entryValues;
    /**
     * Read from a custom attribute, not from the preference's own key, so the selection lookup and
     * the radio-button write use this key.
     */
    String prefKey;

    @SuppressLint("CommitPrefEdits")
    public PureListPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(context);

        radioButtons = new ArrayList<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();

        // grab attributes
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomListPreference, 0, 0);
        try {
            // Styleable indices 0, 2 and 1 follow the attribute order in CustomListPreference.
            plainRows = ta.getBoolean(0, false);
            valueMatch = ta.getBoolean(2, false);
            prefKey = ta.getString(1); // pref key

        } finally {
            // Recycled in finally, so the TypedArray is returned even if a read throws.
            ta.recycle();
        }


    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView)view.findViewById(android.R.id.title);
        if(title != null){
            title.setTextColor(PureUtils.getTextPrimaryColor(title.getContext()));
            title.setSingleLine(false);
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

    @Override
    protected View onCreateDialogView() {
        View dialogView = View.inflate(getContext(), R.layout.dialog_custom_list_preference, null);
        dialogTitleText = getDialogTitle();
        // Falls back to the preference title when no dialog title is set.
        if (dialogTitleText == null)
            dialogTitleText = getTitle();

        TextView dialogTitleTv = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitleTv.setText(dialogTitleText);


        dialogTitleTv.setTextColor(PureUtils.getTextPrimaryColor(dialogTitleTv.getContext()));
        dialogTitleTv.setTypeface(null, Typeface.BOLD);

        PureUtils.applyFonts(dialogTitleTv);

        ListView dialogListView = (ListView) dialogView.findViewById(android.R.id.list);

        entries = getEntries();
        entryValues = getEntryValues();

        if (valueMatch) {
            // look up the stored value among the entry values
            String prefVal = prefs.getString(prefKey, "");
            // The loop does not break, so the last match wins: with entry values "a" and "A" and a
            // stored "a", selectedIndex becomes 1 because the compare ignores case.
            for (int i = 0; i < getEntryValues().length; i++) {
                if (prefVal.equalsIgnoreCase(getEntryValues()[i].toString())) {
                    selectedIndex = i;
                }
            }
        } else {
            // the stored value is either an index or one of the entry values
            try {
                String prefVal = prefs.getString(prefKey, "0");
                // A numeric stored value is taken as an index with no upper bound: "7" with three
                // entries leaves no row checked. A missing key gives "0", so index 0.
                selectedIndex = Integer.parseInt(prefVal);
            } catch (NumberFormatException e) {
                String prefVal = prefs.getString(prefKey, "");
                for (int i = 0; i < getEntryValues().length; i++) {
                    if (prefVal.equalsIgnoreCase(getEntryValues()[i].toString())) {
                        selectedIndex = i;
                    }
                }
            }
        }
        // Only negatives are clamped: a stored "-3" gives index 0.
        if (selectedIndex < 0)
            selectedIndex = 0;

        adapter = new PureListAdapter(context);

        dialogListView.setAdapter(adapter);
        dialogListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The ListView's checked item comes from the preference's own value, not from prefKey;
        // findIndexOfValue returns -1 when there is no match.
        dialogListView.setItemChecked(findIndexOfValue(getValue()), true);
        dialogListView.setOnItemClickListener(this);



        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Saves only for a positive close after a valid tap; -1 means no tap or an unknown current
        // value.
        if (positiveResult && this.clickedIndex >= 0 &&
                getEntryValues() != null) {
            String value =
                    getEntryValues()[this.clickedIndex].toString();
            // The change listener may veto, in which case the value is not stored.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        // which is the tapped row's position, which indexes entryValues in onDialogClosed.
        this.clickedIndex = which;
        // Recording the positive button makes the dismiss below reach
        // onDialogClosed with positiveResult true.
        this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);


        // Dismissing ends in onDialogClosed, which saves the recorded index.
        getDialog().dismiss();
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Without entries or entry values, the stock builder setup is kept.
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }

        // Resetting on each preparation keeps a tap from an earlier opening from being saved.
        clickedIndex = findIndexOfValue(getValue());

        // Nulls remove the stock title and buttons; the custom view shows its own title, and rows
        // close the dialog.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }


    class PureListAdapter extends BaseAdapter{

        public PureListAdapter(Context context){

        }

        @Override
        public int getCount() {
            // entries is set in onCreateDialogView before the adapter is created, so it is filled
            // whenever the list asks.
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is its own position; rows read entries directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = convertView;
            RowHolder rowHolder;
            // Rows are built only for new views. A recycled convertView takes this position's
            // text and id; the checked state follows selectedIndex either way.
            if(convertView == null){
                mView = inflater.inflate(R.layout.custom_list_preference_row, parent, false);
                rowHolder = new RowHolder(mView, position);
                mView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) mView.getTag();
                rowHolder.radioButton.setId(position);
                rowHolder.radioButton.setText(entries[position]);
            }
            rowHolder.radioButton.setChecked(position == selectedIndex);
            return mView;
        }

        class RowHolder{
            RadioButton radioButton = null;

            /**
             * Runs only for newly inflated rows; the button id is set to the row index, which the
             * click listener uses to find the entry value.
             */
            RowHolder(View row, int index){
                radioButton=(RadioButton)row.findViewById(R.id.custom_list_view_row_radio_button);
                radioButton.setId(index);

                // plainRows skips the app font for the row buttons.
                if(!plainRows){
                    PureUtils.applyFonts(radioButton);
                }

                radioButton.setText(entries[index]);
                radioButtons.add(radioButton);

                // Because the radio button takes its own clicks, taps on it run this listener and
                // not onItemClick.
                radioButton.setOnClickListener(new RadioRowClickListener(this, PureListAdapter.this));
            }

        }
    }

    /**
     * A row tap: checks that row's radio button, stores its entry value under prefKey, hands the
     * value to the change listener and setValue, then closes the dialog.
     */
    class RadioRowClickListener implements View.OnClickListener {
        private final PureListAdapter.RowHolder rowHolder;

        RadioRowClickListener(PureListAdapter.RowHolder rowHolder, PureListAdapter adapter) {
            this.rowHolder = rowHolder;
        }

        @Override
        public void onClick(View v) {
            rowHolder.radioButton.setChecked(true);
            // RowHolder set the button id to the row index.
            String value = entryValues[v.getId()].toString();
            // The value is written under prefKey before the change listener is asked, so a veto
            // does not undo this write.
            prefsEditor.putString(prefKey, value);
            prefsEditor.apply();
            if (callChangeListener(value)) {
                // setValue also persists the value under the preference's own key.
                setValue(value);
            }
            // Unlike onItemClick, this path records no positive button before dismissing; the
            // value is already saved by the steps above.
            getDialog().dismiss();
        }
    }
}
