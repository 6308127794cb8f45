/*
 * Shows a list of tag names as checkbox rows and tracks which tags the user has selected. The
 * public constructor takes the tag list and the selected set from the caller and keeps both by
 * reference. Clicking a row adds or removes its tag in that shared set, so getSelectedTags and the
 * caller's own set reflect each toggle at once.
 */
package com.lanrovia.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.seltatra.lanrovia.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;

public class FilterTagAdapter extends RecyclerView.Adapter {

    private List<String> tags;
    private Set<String> selectedTags = new HashSet<>();


    /**
     * Fills tags from the media loader; the public constructor then replaces that list with its
     * own argument.
     */
    private FilterTagAdapter(BaseGalleryActivity activity, TagFilterListener listener) {
        tags = App.getInstance().getMediaLoader().getTags();
    }

    /**
     * The selectedTags argument is stored as is, so the caller's set is the one that is read and
     * changed.
     */
    public FilterTagAdapter(BaseGalleryActivity activity, TagFilterListener listener, List<String> tags, Set<String> selectedTags) {
        this(activity, listener);
        this.tags = tags;
        this.selectedTags = selectedTags;
    }

    public TagViewHolder createTagViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_adapter_row, parent, false);

        return new TagViewHolder(view);
    }

    /**
     * Reads the entry by holder.getAdapterPosition instead of the position argument.
     */
    public void bindTagViewHolder(TagViewHolder holder, int position) {

        String entry = tags.get(holder.getAdapterPosition());

        holder.checkBox.setText(entry);
        // Both checked states are set explicitly because holders are recycled; a reused row would
        // otherwise keep the previous tag's check state.
        if (selectedTags.contains(entry)) holder.checkBox.setChecked(true);
        else holder.checkBox.setChecked(false);
    }


    class TagViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;

        TagViewHolder(final View view) {
            super(view);
            checkBox = view.findViewById(R.id.tag_text);
            PureUtils.applyFonts(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the checkbox state at click time to decide whether the tag is added to
                    // or removed from the shared set.
                    if (checkBox.isChecked())
                        selectedTags.add(tags.get(getAdapterPosition()));
                    else selectedTags.remove(tags.get(getAdapterPosition()));

                }
            });
        }

    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTagViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TagViewHolder entryViewHolder = (TagViewHolder) holder;
        bindTagViewHolder(entryViewHolder, position);
    }

    public Set<String> getSelectedTags() {
        return selectedTags;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public interface TagFilterListener {

    }
}
