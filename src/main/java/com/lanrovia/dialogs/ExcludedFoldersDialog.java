/*
 * Shows a dialog listing every excluded folder path from the media loader, sorted ignoring case,
 * in a RecyclerView with a delete button on each row. A delete tap removes the row from the list
 * and adapter at once, then on the AsyncTask thread pool removes the path from the loader's
 * exclusions and rescans that folder so its media can be found again. It undoes what the exclude
 * switch in AlbumInfoDialog records.
 */
package com.lanrovia.dialogs;

import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatra.lanrovia.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PureUtils;

public class ExcludedFoldersDialog {
    private BaseGalleryActivity activity;

    public void show(final BaseGalleryActivity activity) {
        this.activity = activity;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.media_info_layout, null);
        PureUtils.applyFonts(view);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText("Excluded Folders");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(view);
        RecyclerView recyclerView = view.findViewById(R.id.image_options_recycler);
        // Sorted in place; the adapter keeps and edits this same list object.
        final List<String> excludedFolders = App.getInstance().getMediaLoader().getExcludedPaths();
        Collections.sort(excludedFolders, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareNames((String)object1,(String)object2);
            }
            public int compareNames(String path1, String path2){
                // Lowercasing both paths makes order ignore case: plain compareTo puts "Zeta"
                // before "alpha" because 'Z' is 90 and 'a' is 97, while this puts "alpha" first.
                return  path1.toLowerCase().compareTo(path2.toLowerCase());
            }
        });

        ExcludedFoldersAdapter adapter = new ExcludedFoldersAdapter(excludedFolders);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // vertical divider between rows
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        builder.setNegativeButton("Close",null);
        builder.show();
    }

    /**
     * A raw adapter, so onBindViewHolder casts each holder to ExcludedViewHolder.
     */
    class ExcludedFoldersAdapter extends RecyclerView.Adapter{
        private List<String> folders;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateRow(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((ExcludedViewHolder) holder, position);
        }

        ExcludedFoldersAdapter(List<String> folders){
            this.folders = folders;
        }

        public ExcludedViewHolder inflateRow(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.excluded_row, parent, false);
            return new ExcludedViewHolder(v);
        }

        public void bindRow(final ExcludedViewHolder holder, int position){
            holder.titleView.setText(folders.get(position));
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A second tap while the row is animating out finds it already removed.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The path is read before removal because removing shifts later entries down;
                    // until notifyItemRemoved runs, getAdapterPosition still returns the same
                    // index, so all three calls refer to one row.
                    final String path = folders.get(holder.getAdapterPosition());
                    folders.remove(holder.getAdapterPosition());
                    notifyItemRemoved(holder.getAdapterPosition());
                    new RunnableTask(new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getMediaLoader().removeExcludedPath(path);
                            // The folder is rescanned after leaving the exclusion list so its
                            // files are picked up again.
                            MediaScanner.scanFileOrDirectory(new File(path), null, null, false);
                        }
                    }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        class ExcludedViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final ImageView deleteButton;

            ExcludedViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.excluded_title);
                deleteButton = itemView.findViewById(R.id.exclude_delete);
                // Fonts are applied once per row view as each holder is created, not on every
                // bind.
                PureUtils.applyFonts(itemView);
            }
        }
    }
}
