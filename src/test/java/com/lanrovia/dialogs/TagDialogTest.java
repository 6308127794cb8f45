/*
 * Drives the album list's edit-tags menu into the tag dialog, opens the create-tag form from its
 * neutral button, and checks which names the form accepts. One 40x30 image is placed first so the
 * menu has media to act on. Each rejected name must leave the same form on screen with a toast and
 * store nothing. Only a single word of letters reaches the media loader, and it then appears
 * checked in the tag list.
 */
package com.lanrovia.dialogs;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.albumlist.Home;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lanrovia.AppState.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagDialogTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void aNewTagMustBeOneWordOfLettersAndComesBackChecked() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        Home.menu(activity, R.id.edit_tags);
        Home.press(DialogAction.POSITIVE);
        ((AlertDialog) Home.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button on the tag dialog opens the create form, and idle gives it time to
        // appear before Home.dialog reads it.
        idle(100);
        MaterialDialog create = (MaterialDialog) Home.dialog();
        EditText name = create.getCustomView().findViewById(R.id.tag_edit_text);
        // Three rejected inputs: a space, a digit and the empty string. Each must raise the same
        // toast and keep the very same dialog instance, which assertSame checks, not a new one.
        for (String wrong : new String[]{"two words", "Snow2", ""}) {
            name.setText(wrong);
            Home.press(DialogAction.POSITIVE);
            assertEquals("Only single words are accepted. No special characters or numbers allowed!",
                    ShadowToast.getTextOfLatestToast());
            assertSame(create, Home.dialog());
        }
        // The failed attempts stored nothing, so the loader's tag list is still empty before the
        // valid name.
        assertTrue(App.getInstance().getMediaLoader().getTags().isEmpty());
        name.setText("Snow");
        Home.press(DialogAction.POSITIVE);
        // Exactly one tag, with its case kept as typed.
        assertEquals(asList("Snow"), App.getInstance().getMediaLoader().getTags());
        android.support.v7.widget.RecyclerView rows = Home.dialog().findViewById(R.id.image_options_recycler);
        // Home.layout is called on the list so its rows exist as child views before getChildAt(0)
        // is read. Row 0 is the only tag.
        Home.layout(rows);
        assertTrue(((android.widget.CheckBox) rows.getChildAt(0).findViewById(R.id.tag_text)).isChecked());
    }
}
