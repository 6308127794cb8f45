/*
 * Shows a tag picker listing every tag from the media loader, ordered alphabetically or by usage
 * according to the stored preference, with the given tags as the checked state. In normal mode
 * Apply passes the checked tags to activity.onTagsUpdated; in settings mode the title reads
 * "Create tags" and Ok only closes. The neutral button opens a second dialog that accepts one word
 * of letters; a valid new tag is added to the media loader and the whole picker is rebuilt by
 * calling show again with the checked tags plus the new one.
 */
package com.lanrovia.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seltatra.lanrovia.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;
import com.lanrovia.utils.TagSelectionAdapter;

public class TagDialog {
    private final String tag = this.getClass().getSimpleName();
    /**
     * Replaced on every show call, so the rebuilt picker after a new tag gets its own adapter.
     */
    private TagSelectionAdapter adapter;

    public void show(final BaseGalleryActivity activity, final List<String> tags, final boolean forSettings) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.add_tag_layout, null);
        TextView titleView = view.findViewById(R.id.title);

        if (titleView != null) {
            if (forSettings) {
                titleView.setText("Create tags");
            }
        }
        PureUtils.applyFonts(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(view);
        final RecyclerView recyclerView = view.findViewById(R.id.image_options_recycler);
        // The passed list supplies the checked state; the full list of names is set afterwards by
        // whichever sort method runs.
        adapter = new TagSelectionAdapter(tags, forSettings);
		// A preference value of 0 selects alphabetical order; any other value sorts by usage.
		if(AppPrefs.getAddTagSort()==0){
			sortAlphabetically();
		} else {
			sortByUsage();
		}
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        if (forSettings) {
            builder.setPositiveButton("Ok", null);
        } else {
            builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dr, int which) {
                    activity.onTagsUpdated(adapter.getCheckedTags());
                }
            });
        }
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton(R.string.create_new_tag, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // autoDismiss(false) keeps the create dialog open after an invalid entry so the
                // user can correct it; it is closed explicitly on success or cancel.
                new MaterialDialog.Builder(activity)
                        .title(R.string.create_new_tag)
                        .titleColorAttr(R.attr.colorAccent)
                        .customView(R.layout.create_tag_layout, true)
                        .autoDismiss(false)
                        .positiveText(R.string.add)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                View contentView = dialog.getCustomView();
                                if (contentView != null) {
                                    EditText edt_newTag = contentView.findViewById(R.id.tag_edit_text);
                                    if (edt_newTag != null) {
                                        String enteredTag = edt_newTag.getText().toString();
                                        // The pattern accepts letters only but also matches an
                                        // empty string, which is why emptiness is checked
                                        // separately: "dog" passes, while "my tag" and "tag2" are
                                        // rejected.
                                        Pattern pattern = Pattern.compile("[a-zA-Z]*");
                                        boolean matches = pattern.matcher(enteredTag).matches();
                                        // Duplicates are checked case-sensitively against the list
                                        // passed to show, the checked tags.
                                        if(tags!=null && tags.contains(enteredTag)) {
                                            Toast.makeText(App.getInstance().getApplicationContext(), "Tag already present!", Toast.LENGTH_LONG).show();
                                        }
                                        else if (matches && !TextUtils.isEmpty(enteredTag)) {
                                            App.getInstance().getMediaLoader().addTag(enteredTag);
                                            // The new tag is appended to the currently checked
                                            // tags so it appears checked in the rebuilt picker.
                                            List<String> editedTags = adapter.getCheckedTags();
                                            editedTags.add(enteredTag);
                                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(edt_newTag.getWindowToken(), 0);
                                            }
                                            // The picker closed when its neutral button was
                                            // tapped, so it is rebuilt here to show the refreshed
                                            // tag list.
                                            show(activity, editedTags, forSettings);
                                            dialog.dismiss();
                                        }else{
                                            Toast.makeText(App.getInstance().getApplicationContext(), "Only single words are accepted. No special characters or numbers allowed!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        })
                        .negativeText(R.string.cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        builder.show();

    }

    private void sortByUsage(){
        if (adapter!=null) {
            final List<String> names = App.getInstance().getMediaLoader().getTags();
            Collections.sort(names, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
					return compareByUsage((String)object1,(String)object2);
                }
                public int compareByUsage(String object1, String object2){
					// Compares the second tag's album count against the first, so higher counts
					// come first: beach with 5 albums sorts before dog with 2.
					Integer firstCount = App.getInstance().getAlbumCount(object1);
					return App.getInstance().getAlbumCount(object2).compareTo(firstCount);
                }
            });
            adapter.setTags(names);
        }
    }

    private void sortAlphabetically(){
    	if(adapter!=null){
			final List<String> names = App.getInstance().getMediaLoader().getTags();
			Collections.sort(names, new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					return compareAlphabetically((String)object1,(String)object2);
				}
				public int compareAlphabetically(String tag1, String tag2){
					// Case-sensitive ordering: "Zoo" sorts before "apple" because uppercase
					// letters have lower character codes.
					return tag1.compareTo(tag2);
				}
			});
			adapter.setTags(names);
		}
	}
}
