/*
 * Builds and shows an album info popup with the title, path and photo count, plus three switches
 * that pin the album, hide it, or exclude its folder from the app. Each switch shows the
 * activity's loading dialog and runs its work through RunnableTask on the shared AsyncTask thread
 * pool, then posts RefreshRequested on the default EventBus so subscribers reload. The hide switch
 * first checks whether the album sits under an excluded path whose folder has no stored URI, and
 * if so asks the activity for SD card access instead. The exclude switch asks for confirmation,
 * then deletes the album's photo and album records from the media loader, records the path as
 * excluded and reloads albums. The dialog is created and shown at the end of the constructor,
 * before any listener can run.
 */
package com.lanrovia.dialogs;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.AlbumActivity;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;

public class AlbumInfoDialog {
	private final String tag = this.getClass().getSimpleName();
    /**
     * Assigned only at the end of the constructor; the background callbacks read it later and
     * null-check it before dismissing.
     */
    private AlertDialog dialog;
    private TextView titleView;
    private TextView pathView;
    private TextView mediaCountView;
    private CompoundButton hiddenSwitch;
    private CompoundButton excludeSwitch;
    private TextView hiddenTitleView;
    private CompoundButton pinSwitch;
    private PhotoAlbum album;

    public AlbumInfoDialog(final PhotoAlbum photoAlbum, final BaseGalleryActivity activity) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.album_info_popup, null);
        album = photoAlbum;

        PureUtils.applyFonts(view);

        titleView = view.findViewById(R.id.album_title);
        pathView = view.findViewById(R.id.album_path);
        mediaCountView = view.findViewById(R.id.media_count);
        hiddenSwitch = view.findViewById(R.id.album_hidden);
        excludeSwitch = view.findViewById(R.id.album_exclude);
        hiddenTitleView = view.findViewById(R.id.hidden_title);
        pinSwitch = view.findViewById(R.id.album_pin);

        titleView.setText(photoAlbum.getTitle());
        pathView.setText(photoAlbum.getPath());
        // Formatted with the default locale so the digits follow the user's locale settings.
        mediaCountView.setText(String.format(Locale.getDefault(), "%d", photoAlbum.getPhotos().size()));
        // An album that is already a hidden folder gets a different title and no switch; otherwise
        // the switch shows whether the album is a nomedia folder.
        if(photoAlbum.isHiddenFolder()){
            hiddenTitleView.setText(R.string.hidden_folder);
            hiddenSwitch.setVisibility(View.GONE);
        }else {
            hiddenSwitch.setVisibility(View.VISIBLE);
            // Set before the listener is attached below, so the initial state does not trigger a
            // hide or show.
            hiddenSwitch.setChecked(photoAlbum.isNoMediaFolder());
        }

        // Likewise set before the listener, so showing the dialog does not rewrite the pin state.
        pinSwitch.setChecked(photoAlbum.isPinned());
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                activity.showLoadingDialog(null);
                // The first runnable writes the pin flag and persists the album through the media
                // loader; the second posts the refresh and closes the loading dialog.
                new RunnableTask(new Runnable() {
                    @Override
                    public void run() {
                        photoAlbum.setPinned(isChecked);
                        App.getInstance().getMediaLoader().updateAlbum(photoAlbum);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AppEvent.RefreshRequested());
                        activity.dismissLoadingDialog();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        hiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                AppLog.debug(tag, "hidden button  isChecked %s", isChecked);

                // An album under an excluded path needs a stored URI for its excluded root folder
                // before hiding or showing can proceed; without one the switch is put back and the
                // activity is asked for access to that folder.
                if (PureUtils.isExcludedPath(photoAlbum.getPath())) {
                    if (AppPrefs.getPathUri(App.getInstance().findExcludedFolder(photoAlbum.getPath())) == null) {
                        hiddenSwitch.setChecked(!isChecked);
                        activity.requestSdCardAccess(App.getInstance().findExcludedFolder(photoAlbum.getPath()));
                        return;
                    }
                }
                activity.showLoadingDialog(null);
                new RunnableTask(new Runnable() {
                    @Override
                    public void run() {
                        boolean success;
                        // Checked hides the album, unchecked shows it again; both return whether
                        // the change succeeded.
                        if (isChecked) {
                            success = PureUtils.hideAlbum(photoAlbum);
                        } else {
                            success = PureUtils.showAlbum(photoAlbum);
                        }

                        // Only on success are the refresh posted and the info dialog closed; the
                        // loading dialog closes either way.
                        if (success){
                            EventBus.getDefault().post(new AppEvent.RefreshRequested());
                            // No second runnable is given to RunnableTask here, so UI work is
                            // posted explicitly with runOnUiThread from the pool thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dismissLoadingDialog();
                                    if (dialog!=null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }else{
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dismissLoadingDialog();
                                    Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        excludeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                AppLog.debug(tag, "exclude button  isChecked %s", isChecked);

                // Only turning the switch on does anything; unchecking it is ignored here, and
                // removing an exclusion is done from the excluded folders list instead.
                if(isChecked) {
                    MaterialDialog.SingleButtonCallback positiveListener = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(final MaterialDialog materialDialog, DialogAction action) {
                            activity.showLoadingDialog(null);
                            new RunnableTask(new Runnable() {
                                @Override
                                public void run() {
                                    String excludedDirectory = photoAlbum.getPath();
                                    // Paths are compared ignoring case, so an album at
                                    // "/sdcard/Pics" is cleaned when "/sdcard/pics" is excluded.
                                    List<PhotoAlbum> allAlbums=App.getInstance().getMediaLoader().getAlbums(false,true,true);
                                    List<PhotoAlbum> foldersToClean = new ArrayList<>();
                                    for(PhotoAlbum folder:allAlbums){
                                        if(folder.getPath().equalsIgnoreCase(excludedDirectory)){
                                            foldersToClean.add(folder);
                                        }
                                    }
                                    if(foldersToClean.size()>0){
                                        for(PhotoAlbum folder:foldersToClean) {
                                            // Photos are fetched fresh by path and each one
                                            // deleted before the album record itself, so no photo
                                            // is left pointing at a removed album.
                                            for (Photo photo : App.getInstance().getMediaLoader().getAlbumByPath(folder.getPath(), true).getPhotos()) {
                                                App.getInstance().getMediaLoader().deletePhoto(photo);
                                            }
                                            App.getInstance().getMediaLoader().deleteAlbum(folder);
                                        }
                                    }
                                    // The path is recorded only after cleanup, then albums are
                                    // reloaded and a refresh is posted so screens drop the
                                    // excluded album.
                                    App.getInstance().getMediaLoader().addExcludedPath(excludedDirectory);
                                    App.getInstance().reloadAlbums();
                                    EventBus.getDefault().post(new AppEvent.RefreshRequested());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.dismissLoadingDialog();
                                            if (dialog!=null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            // When shown from AlbumActivity the album being viewed
                                            // no longer exists, so the activity finishes; the
                                            // sticky LibraryChanged stays on the bus for a
                                            // subscriber that registers later.
                                            if(activity instanceof AlbumActivity){
                                                EventBus.getDefault().postSticky(new AppEvent.LibraryChanged());
                                                activity.finish();
                                            }
                                        }
                                    });
                                }
                            },null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    };
                    // Cancel resets the switch; the resulting unchecked call is ignored by the
                    // isChecked guard above, so no work runs.
                    MaterialDialog.SingleButtonCallback negativeListener = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction action) {
                            materialDialog.dismiss();
                            excludeSwitch.setChecked(false);
                        }
                    };
                    new MaterialDialog.Builder(activity)
                            .title("This will remove all media in this album and their associated tags from the app. They will not be deleted from the disk. Proceed?")
                            .positiveText("Proceed")
                            .onPositive(positiveListener)
                            .negativeText("Cancel")
                            .onNegative(negativeListener)
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface d) {
                                    excludeSwitch.setChecked(false);
                                }
                            })
                            .show();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(view);
        dialog = builder.create();
        // getWindow may return null; the NPE is caught and logged so the dialog is still shown,
        // just without the custom animation.
        try {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (NullPointerException ignored) {
            AppLog.errorWithCause("sortandlayoutdialog", ignored, "NPE");
        }

        dialog.show();
    }
}
