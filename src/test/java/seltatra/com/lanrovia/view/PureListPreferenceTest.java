/*
 * Tests the pull-down sensitivity list preference on the settings screen. rows opens the
 * preference's dialog, lays its list out so the adapter creates its rows, and returns each row's
 * radio button. The tests click rows, then check the stored string, the summary, the derived
 * sensitivity and which row is checked. open, tap, row, text and idle come from SettingsScreen.
 */
package seltatra.com.lanrovia.view;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanrovia.AppState;
import com.lanrovia.settings.SettingsActivity;
import com.lanrovia.utils.AppPrefs;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.lanrovia.settings.SettingsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PureListPreferenceTest {

    @Rule public final AppState appState = new AppState();

    /** Opens the pull-down preference's dialog and returns its radio rows. */
    static RadioButton[] rows(SettingsActivity activity) {
        tap(activity, R.string.pref_pull_down);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Pull-down sensitivity", ((android.widget.TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        ListView list = dialog.findViewById(android.R.id.list);
        // A list that is never measured and laid out has no children; 300 pixels wide by up to
        // 1000 high is room for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 300, list.getMeasuredHeight());
        RadioButton[] rows = new RadioButton[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each row is a group whose first child is the radio button.
            rows[i] = (RadioButton) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
        }
        return rows;
    }

    @Test
    public void aRadioRowStoresItsValueAndTheSummaryShowsIt() {
        SettingsActivity activity = open();
        RadioButton[] rows = rows(activity);
        // Three rows, ordered Low to High as the later checks show.
        assertEquals(3, rows.length);
        assertEquals("High", rows[2].getText().toString());
        rows[2].performClick();
        idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("High", PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_pull_down), null));
        assertEquals("High", text(row(activity, R.string.pref_pull_down), android.R.id.summary));
        // Choosing High gives a sensitivity of exactly 0.2.
        assertEquals(0.2f, AppPrefs.getPullDownSensitivity(), 0f);
    }

    @Test
    public void theDialogChecksTheStoredValueMatchedIgnoringCase() {
        SettingsActivity activity = open();
        RadioButton[] rows = rows(activity);
        // At the start, the middle row is the checked one.
        assertTrue(rows[1].isChecked());
        assertFalse(rows[0].isChecked() || rows[2].isChecked());
        rows[0].performClick();
        idle();
        // Reopening the dialog shows the new choice checked.
        assertTrue(rows(activity)[0].isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        // The stored value differs from High only in letter case.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(R.string.pref_pull_down), "hIGH").commit();
        rows = rows(activity);
        assertTrue(rows[2].isChecked());
        assertFalse(rows[0].isChecked() || rows[1].isChecked());

        // A row scrolled out and reused for another entry shows that entry and stores its value.
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Passing High's row as the view to reuse for position 0 checks that the adapter resets
        // the text and the check state instead of keeping High's.
        View reused = list.getAdapter().getView(0, (View) rows[2].getParent(), list);
        RadioButton row = (RadioButton) ((ViewGroup) reused).getChildAt(0);
        assertEquals("Low", row.getText().toString());
        assertFalse(row.isChecked());
        row.performClick();
        idle();
        assertEquals("Low", PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_pull_down), null));
    }
}
