/*
 * A RecyclerView adapter that shows one checkbox row per tag and tracks the checked tags in a set
 * shared by all rows. The constructor seeds that set from the caller's list. setTags supplies the
 * rows and must be called before the list is laid out. Each row's listener adds or removes its tag
 * as it is toggled, and getCheckedTags hands the result back.
 */
package com.lanrovia.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TagSelectionAdapter extends RecyclerView.Adapter<TagSelectionAdapter.TagViewHolder> {
    private List<String> tags;
    private boolean plainCheckBoxes;
    /**
     * Keyed by tag text, so duplicate tags in either list count as one and are checked together.
     */
    private HashSet<String> checkedTags;

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createRow(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(TagViewHolder vh, int position) {
        bindRow(vh, position);
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        /**
         * Adds listener to Checkbox
         */
        TagViewHolder(View view) {
            super(view);

            checkBox = (CheckBox) view.findViewById(R.id.tag_text);

            // Reads the adapter flag set in its constructor; with plain boxes the check graphic is
            // removed and only the text shows.
            if (plainCheckBoxes) {
                // remove the check
                checkBox.setButtonDrawable(null);
            }

            PureUtils.applyFonts(view);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // getAdapterPosition finds the row's tag at the moment of the click, so a
                        // recycled holder updates the tag it currently shows.
                        checkedTags.add(tags.get(getAdapterPosition()));
                    } else {
                        checkedTags.remove(tags.get(getAdapterPosition()));
                    }
                }
            });

        }
    }

    public TagSelectionAdapter(List<String> aTagToCheck, boolean aPlainCheckBoxes) {
        plainCheckBoxes = aPlainCheckBoxes;

        List<String> aTagList = aTagToCheck;

        if (aTagList == null) {
            aTagList = new ArrayList<>();
        }

        // A null list starts with nothing checked. The new HashSet holds its own entries, so later
        // changes to the caller's list do not affect it.
        checkedTags = new HashSet<>(aTagList);
    }

    public void setTags(List<String> aTags) {
        tags = aTags;
    }

    /**
     * Have RecyclerView call this when it needs to create a new Viewholder
     */
    public TagViewHolder createRow(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_tag_row_layout, parent, false);

        return new TagViewHolder(v);
    }

    /**
     * This will be called by RecyclerView to "bind data" to the row being created
     */
    public void bindRow(TagViewHolder vh, int position) {
        String text = tags.get(vh.getAdapterPosition());
        vh.checkBox.setText(text);
        // setChecked fires the row listener when the state flips. The listener then adds or
        // removes the same text that was just read, which leaves the set as it was.
        vh.checkBox.setChecked(checkedTags.contains(text));
    }

    public List<String> getCheckedTags() {
        // A new list built from the set, so its order follows the HashSet rather than the order of
        // the tags.
        return new ArrayList<>(checkedTags);
    }
}
