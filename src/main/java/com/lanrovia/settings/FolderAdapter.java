/*
 * Shows photo albums in a RecyclerView, one row per album with its path and title. With editable
 * set, each row gets an eye icon whose click runs PureUtils.showAlbum or hideAlbum on a
 * thread-pool task. The task updates the album's no-media flag and the media loader's copy, then
 * goes back to the UI thread to change the icon, show a toast on failure and dismiss the
 * activity's loading dialog. Without editable, the icon is hidden and a row click passes the album
 * and the selectable flag to the activity's onFolderSelected. Row positions index straight into
 * the list given to the constructor.
 */
package com.lanrovia.settings;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatra.lanrovia.R;

import java.util.List;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.DebouncedClickListener;
import com.lanrovia.utils.PureUtils;

public class FolderAdapter extends RecyclerView.Adapter {

    /**
     * Supplies the SD card check, the loading dialog, the UI thread and the folder-selected
     * callback, which the two row modes use between them.
     */
    private final BaseGalleryActivity activity;
    /**
     * The adapter never reads this itself; it is only forwarded to onFolderSelected in pick mode.
     */
    private final boolean selectable;
    /**
     * Picks the mode for every row: true shows the visibility toggle, false hides it and makes the
     * whole row selectable.
     */
    private final boolean editable;
    /**
     * Kept by reference, not copied, so getItemCount and every position lookup follow that same
     * list.
     */
    private final List<PhotoAlbum> folders;

    /**
     * Looks up the three row views once per inflated row and applies the app fonts to them, so
     * binding only sets text, icons and listeners.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView folderName;
        ImageView visibleIcon;
        TextView albumName;

        FolderViewHolder(View itemView) {
            super(itemView);
            albumName = (TextView) itemView.findViewById(R.id.album_name);
            folderName = (TextView) itemView.findViewById(R.id.folder_name);
            visibleIcon = (ImageView) itemView.findViewById(R.id.visible_icon);
            PureUtils.applyFonts(itemView);
        }
    }

    public FolderAdapter(final List<PhotoAlbum> folders, final boolean editable, final BaseGalleryActivity activity, final boolean selectable) {
        this.folders = folders;
        this.editable = editable;
        this.activity = activity;
        this.selectable = selectable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because every holder comes from createHolder.
        bindFolder((FolderViewHolder) holder, position);
    }


    /**
     * viewType is ignored because all rows use folder_layout. Passing attachToRoot false leaves it
     * to RecyclerView to add the view.
     */
    public FolderViewHolder createHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_layout, parent, false);
        return new FolderViewHolder(v);
    }

    /**
     * The texts come from the bound position, while the icon state and both click handlers re-read
     * the album through getAdapterPosition.
     */
    public void bindFolder(final FolderViewHolder holder, final int position) {
        holder.folderName.setText(folders.get(position).getPath());
        holder.albumName.setText(folders.get(position).getTitle());
        if(editable){
            // Three states: a no-media folder shows the closed eye and can be toggled; a hidden
            // folder shows it dimmed to half alpha and disabled; anything else shows
            // the open eye.
            if(folders.get(holder.getAdapterPosition()).isNoMediaFolder()){
                holder.visibleIcon.setImageResource(R.drawable.eye_invisible_vector);
                holder.visibleIcon.setEnabled(true);
                holder.visibleIcon.setAlpha(1f);
            }else if(folders.get(holder.getAdapterPosition()).isHiddenFolder()){
                holder.visibleIcon.setImageResource(R.drawable.eye_invisible_vector);
                holder.visibleIcon.setEnabled(false);
                holder.visibleIcon.setAlpha(0.5f);
            }else{
                holder.visibleIcon.setImageResource(R.drawable.eye_visible_vector);
                holder.visibleIcon.setEnabled(true);
                holder.visibleIcon.setAlpha(1f);
            }
            // The album is fetched when the click happens, not at bind time, so the click acts on
            // whatever album sits at the holder's current position.
            holder.visibleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PhotoAlbum album = folders.get(holder.getAdapterPosition());
                    // When ensureSdCardAccess returns true for the album's photos, the click ends
                    // before the loading dialog is shown, so there is no dialog to dismiss.
                    if(activity.ensureSdCardAccess(App.getInstance().getMediaLoader().getPhotosInAlbum(album.getPath()))){
                        return;
                    }
                    // The dialog is shown before the task starts and is dismissed by the runnable
                    // the task posts to the UI thread.
                    activity.showLoadingDialog(null);
                    if(album.isNoMediaFolder()){
                        RunnableTask removeNoMedia = new RunnableTask(new Runnable() {
                            @Override
                            public void run() {
                                // failed is cleared only when showAlbum returns without throwing,
                                // which gives three outcomes. A throw shows the permissions toast,
                                // a false return changes nothing, and true clears the no-media
                                // flag and switches the icon to the open eye.
                                boolean failed = true;
                                boolean success = false;
                                try{
                                    success = PureUtils.showAlbum(album);
                                    failed = false;
                                }catch (Exception e){
                                    success = false;
                                }
                                if(success){
                                    // The flag and the loader record are updated on the worker
                                    // before the UI runnable is posted, so the check on the UI
                                    // thread sees the new value.
                                    album.setNoMediaFolder(false);
                                    App.getInstance().getMediaLoader().updateAlbum(album);
                                }
                                final boolean wasFailed = failed;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(wasFailed){
                                            Toast.makeText(activity, "Make sure you have permissions to modify the SdCard contents!", Toast.LENGTH_LONG).show();
                                        }else if(!album.isNoMediaFolder()){
                                            holder.visibleIcon.setImageResource(R.drawable.eye_visible_vector);
                                        }
                                        activity.dismissLoadingDialog();
                                    }

                                });
                            }
                        }, null);
                        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        removeNoMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        RunnableTask addNoMedia = new RunnableTask(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = false;
                                boolean failed = true;

                                // In this branch only a SecurityException counts as failure and
                                // triggers the toast; a false return from hideAlbum leaves the
                                // icon as it was.
                                try{
                                    success = PureUtils.hideAlbum(album);
                                    failed = false;
                                }catch (SecurityException e){

                                }

                                if(success){
                                    // This mirrors the show branch: the icon changes to the closed
                                    // eye only when the flag was set here.
                                    album.setNoMediaFolder(true);
                                    App.getInstance().getMediaLoader().updateAlbum(album);
                                }
                                final boolean wasFailed = failed;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(wasFailed){
                                            Toast.makeText(activity, "Make sure you have permissions to modify the SdCard contents!", Toast.LENGTH_LONG).show();
                                        }else if(album.isNoMediaFolder()){
                                            holder.visibleIcon.setImageResource(R.drawable.eye_invisible_vector);
                                        }
                                        activity.dismissLoadingDialog();
                                    }
                                });
                            }
                        }, null);
                        addNoMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        } else{
            // In pick mode there is no toggle, and the whole row reports the album at its current
            // adapter position.
            holder.visibleIcon.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new DebouncedClickListener(){
                @Override
                public void onDelayedClick(View v) {
                    if(activity != null){
                        activity.onFolderSelected(folders.get(holder.getAdapterPosition()), selectable);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }
}
