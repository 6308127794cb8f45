/*
 * Lists tags in a non-cancelable dialog, one row per tag with a delete button, and removes a tag
 * on tap in one of three modes chosen by the arguments to show. With a tag list passed in,
 * deletions only edit that list and are collected in removedTags. With no list but a Photo, the
 * photo's tags are shown and each deletion is applied to the photo at once. With neither, the
 * media loader's global tags are shown, and each confirmed deletion strips the tag from a matching
 * album's photos on a background thread. The inner adapter reads the fields that show sets.
 */
package com.lanrovia.dialogs;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;

public class RemoveTagsDialog {

    public interface OnTagsChangedListener {

        /**
         * Receives the removedTags field, which is null unless a tag list was passed to show.
         */
        void onTagsChanged(List<String> changedTags);
    }

    private AlertDialog dialog;
    /**
     * The tags field holds the caller's list and stays null in the other two modes, which is how
     * the row click tells the modes apart.
     */
    private List<String> removedTags, tags;
    private BaseGalleryActivity activity;
    private Photo media;
    /**
     * Set only by the photo and global modes; it gates the dismiss listener so that listener fires
     * only after stored tags were changed.
     */
    private boolean tagsChanged = false;

    public void show(final BaseGalleryActivity activity, List<String> tags, Photo media, final DialogInterface.OnDismissListener dismissListener, final OnTagsChangedListener listener) {
        this.media = media;
        this.activity = activity;
        this.tags = tags;
        View tagLayout = activity.getLayoutInflater().inflate(R.layout.media_info_layout, null);
        PureUtils.applyFonts(tagLayout);
        ((TextView) tagLayout.findViewById(R.id.title)).setText("Remove Tags");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(tagLayout);
        // Back presses and outside touches can't close it, so the dismiss callbacks run only from
        // the Ok button or from an automatic dismiss once the list empties.
        builder.setCancelable(false);
        RecyclerView infoRecycler = tagLayout.findViewById(R.id.image_options_recycler);
        // Only the local variable is replaced below; the field keeps null so the adapter can see
        // that no list was passed.
        if (tags != null) {
            removedTags = new ArrayList<>();
        } else {
            if (media == null) {
                tags = App.getInstance().getMediaLoader().getTags();
            } else {
                // Copied, so rows can be removed from the list without touching the photo's own
                // collection; the photo is changed through removeTag instead.
                tags = new ArrayList<>(media.getTags());
            }
        }
        // Sorts in place, ignoring case: ["beach", "Autumn", "city"] becomes Autumn, beach, city,
        // whereas plain compareTo would put every uppercase initial first. A passed-in list is
        // reordered for the caller too.
        Collections.sort(tags, new Comparator() {
            public int compare(Object a, Object b) {
                return compareStrings((String) a, (String) b);
            }

            public int compareStrings(String str1, String str2) {
                return str1.toLowerCase().compareTo(str2.toLowerCase());
            }
        });
        TagAdapter adapter = new TagAdapter(tags);
        infoRecycler.setLayoutManager(new LinearLayoutManager(activity));
        infoRecycler.setAdapter(adapter);
        infoRecycler.addItemDecoration(new DividerItemDecoration(infoRecycler.getContext(), LinearLayout.VERTICAL));
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        // The change listener is called on every dismiss, even with nothing removed, while
        // dismissListener is called only when tagsChanged was set.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (tagsChanged && dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                if (listener != null) {
                    listener.onTagsChanged(removedTags);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs on show because the alert buttons are created then.
                PureUtils.styleAlertButtons(activity, dialog);
            }

        });
        dialog.show();
    }

    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

        /**
         * The same list object that show sorted, so removals here shrink that list too.
         */
        private List<String> tags;

        TagAdapter(List<String> tags) {
            this.tags = tags;
        }

        public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.excluded_row, viewGroup, false);
            return new TagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int i) {
            holder.title.setText(tags.get(i));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        class TagViewHolder extends RecyclerView.ViewHolder {

            final TextView title;
            final ImageView deleteButton;

            TagViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.excluded_title);
                deleteButton = view.findViewById(R.id.exclude_delete);
                PureUtils.applyFonts(view);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A second tap while the row is animating out finds it already removed.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The name is captured first because the list indices shift once the row
                        // is removed.
                        final String tagName = tags.get(getAdapterPosition());
                        if (RemoveTagsDialog.this.tags != null) {
                            removedTags.add(tagName);
                            tags.remove(getAdapterPosition());
                            // getAdapterPosition still reports the removed row here, since the
                            // adapter only learns of the removal from this notification.
                            TagAdapter.this.notifyItemRemoved(getAdapterPosition());
                            // the adapter shares the given list, so it empties as tags are removed
                            if (tags.isEmpty()) {
                                dialog.dismiss();
                            }
                        } else if (media != null) {
                            // When tags are also written into the files, SD card access is checked
                            // first, and a true result ends the tap with nothing removed.
                            if (AppPrefs.isAddTagsMedia()) {
                                List<Photo> media = new ArrayList<>();
                                media.add(RemoveTagsDialog.this.media);
                                if (activity.ensureSdCardAccess(media)) {
                                    return;
                                }
                            }
                            tagsChanged = true;
                            // Applied to the photo immediately, not deferred until the dialog
                            // closes.
                            RemoveTagsDialog.this.media.removeTag(tagName);
                            tags.remove(getAdapterPosition());
                            TagAdapter.this.notifyItemRemoved(getAdapterPosition());
                            // Closing is judged from the photo's remaining tags rather than from
                            // the row list.
                            if (!RemoveTagsDialog.this.media.hasTags() && dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            // In global mode a deletion affects photos across the library, so
                            // nothing changes unless the positive button is pressed.
                            final MaterialDialog confirm = new MaterialDialog.Builder(deleteButton.getContext())
                                    .title(String.format(activity.getString(R.string.delete_tag_confirmation), tagName))
                                    .positiveText(R.string.positive_yes)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog confirmDialog, DialogAction action) {
                                            tagsChanged = true;
                                            // The loading dialog stays up until the UI-thread
                                            // runnable below dismisses it.
                                            activity.showLoadingDialog(null);
                                            new RunnableTask(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Looks for the album whose path equals the tag
                                                    // name. Only the first match is processed: the tag
                                                    // is removed from each of its photos, and they are
                                                    // then saved in one batch.
                                                    List<PhotoAlbum> galleryAlbums = App.getInstance().groupAlbums(false);
                                                    for (PhotoAlbum album : galleryAlbums) {
                                                        if (album.getPath().equals(tagName)) {
                                                            List<Photo> albumPhotos = album.getPhotos();
                                                            for (Photo photo : albumPhotos) {
                                                                photo.removeTag(tagName);
                                                            }
                                                            App.getInstance().getMediaLoader().updateTagsBatch(album.getPhotos());
                                                            if (AppPrefs.isAddTagsMedia()) {
                                                                activity.writeTagsToPhotos(album.getPhotos());
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // Runs whether or not a matching album was found,
                                                    // dropping the tag from the loader itself.
                                                    App.getInstance().getMediaLoader().removeTag(tagName);
                                                    // List and adapter changes go back to the UI thread,
                                                    // and the row position is read only here, after the
                                                    // background work finishes.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.dismissLoadingDialog();
                                                            tags.remove(getAdapterPosition());
                                                            TagAdapter.this.notifyItemRemoved(getAdapterPosition());
                                                            if (tags.isEmpty()) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }).negativeText(R.string.cancel).build();
                            confirm.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    // The confirmation's buttons are styled once it is on screen,
                                    // the same way as the alert's buttons.
                                    PureUtils.styleMaterialButtons(activity, confirm);
                                }

                            });
                            confirm.show();
                        }
                    }
                });

            }
        }
    }
}
