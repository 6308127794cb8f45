/*
 * Shared base for the gallery screens. It ties EventBus registration to the lifecycle, shows the
 * loading and prompt dialogs, and asks for both storage permission and removable-storage access.
 * It also copies photos and writes their tags to disk. Storage start-up begins in
 * checkPermissionsAndStart, which calls onStorageReady either at once or through
 * onRequestPermissionsResult. Removable-storage access runs from ensureSdCardAccess through
 * requestSdCardAccess to onActivityResult, which saves the granted tree under the folder kept in
 * requestedTreeRoot. Tag writing runs writeTagsToPhotos and then addTagsToFileXmp for each photo,
 * using buildXmpDocument for the XMP text and openOutputStreamForPhoto for output inside the tree.
 */
package com.lanrovia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.ajalt.reprint.core.Reprint;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.png.PngDirectory;
import com.seltatra.lanrovia.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import media.xmp.XmpInserter;
import media.xmp.fallback.FallbackXmpWriter;
import media.xmp.jpeg.JpegXmpWriter;
import media.xmp.writer.XmpWriter;
import com.lanrovia.albumlist.AlbumListActivity;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.FilterTagAdapter;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.PureUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint("Registered")
public class BaseGalleryActivity extends BaseImmersiveActivity implements FlexibleAdapter.OnUpdateListener, FilterTagAdapter.TagFilterListener {
    /**
     * Must be set whenever emptyView is, because onUpdateEmptyView checks only emptyView for null
     * before using this view.
     */
    protected LottieAnimationView emptyAnimationView;
    protected TextView emptyMessageView;
    /**
     * Left null by this class; a subclass assigns it to turn on the empty-state display in
     * onUpdateEmptyView.
     */
    protected View emptyView;
    protected SharedPreferences preferences;
    /**
     * Shared by showLoadingDialog and requestSdCardAccess. Each one overwrites it, so
     * dismissLoadingDialog acts on whichever dialog was built last.
     */
    protected MaterialDialog dialog;
    /**
     * Set by requestSdCardAccess and read by onActivityResult as the key for the granted tree. It
     * is not saved in the instance state.
     */
    private String requestedTreeRoot;
    /**
     * Only read and written through isAuthenticated and setAuthenticated; nothing in this class
     * acts on it.
     */
    private boolean authenticated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(tag, "onCreate");
        // A subclass can read preferences once its own call to super.onCreate has returned;
        // checkPermissionsAndStart reads the first-launch flag from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Every register call in this class is guarded by isRegistered, because EventBus rejects
        // registering the same subscriber twice and several callbacks here try to register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.debug(tag, "onDestroy");
        // Cancels any authentication that Reprint still has running for this screen.
        Reprint.cancelAuthentication();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppLog.debug(tag, "onPostCreate");
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppLog.debug(tag, "onPostResume");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.debug(tag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debug(tag, "onStop");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.debug(tag, "onLowMemory");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug(tag, "onPause");
        // Unregistering here and registering again in onResume means events reach the activity
        // only while it is in the foreground. onStop and onDestroy also unregister, each guarded,
        // so a repeat does nothing.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug(tag, "onResume");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppLog.debug(tag, "onResumeFragments");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.debug(tag, "onSaveInstanceState");
    }

    /**
     * Empty TagFilterListener callback for subclasses to override.
     */
    public void onTagsUpdated(List<String> tags) {
    }

    /**
     * The dialog is built and shown on the main thread, so this can be called from any thread; it
     * returns nothing, as the dialog exists only once the posted runnable has run. A null or empty
     * message shows "Please wait...".
     */
    public void showLoadingDialog(final String message) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                String msg = message;
                if (TextUtils.isEmpty(message)) {
                    msg = "Please wait...";
                }
                dialog = new MaterialDialog.Builder(BaseGalleryActivity.this)
                        .title(msg)
                        .customView(R.layout.ripple_loading_layout, true)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .build();
                PureUtils.applyFonts(dialog.getCustomView());
                dialog.show();
            }
        });
    }

    /**
     * Posted to the same handler as showLoadingDialog, so the check and the dismiss run after a
     * pending show.
     */
    public void dismissLoadingDialog() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Empty hook for subclasses that handle a chosen target album; copy tells whether the action
     * is a copy.
     */
    public void onFolderSelected(PhotoAlbum photoAlbum, boolean copy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result is handled, so a cancelled picker leaves stored grants
        // unchanged.
        if (resultCode == RESULT_OK) {
            // 27: tree access to removable storage
            if (requestCode == 27) {
                Answers.getInstance().logCustom(new CustomEvent("Removable Storage Permission received"));
                Uri treeUri = data.getData();
                // If requestedTreeRoot is null or empty, for example after the activity was
                // recreated while the picker was open, the grant is not saved, but the toast still
                // shows.
                if (!TextUtils.isEmpty(requestedTreeRoot)) {
                    AppPrefs.setPathUri(requestedTreeRoot, treeUri);
                }
                Toast.makeText(this, R.string.got_permission_message, Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to pick the removable-storage tree that holds path. The matching excluded
     * folder is kept in requestedTreeRoot so onActivityResult knows which key to store the grant
     * under.
     */
    public void requestSdCardAccess(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resolved once per prompt. A second prompt before the result arrives replaces the
                // key that onActivityResult will use.
                requestedTreeRoot = App.getInstance().findExcludedFolder(path);
                dialog = new MaterialDialog.Builder(BaseGalleryActivity.this)
                        .title(R.string.need_sd_to_proceed)
                        .content(R.string.need_sd_message)
                        .positiveText(R.string.proceed)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                // The picker is started from a main-thread post. Its result
                                // returns to onActivityResult with request code 27.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                                                27);
                                    }
                                });
                            }
                        })
                        .negativeText(R.string.cancel)
                        .build();
                // Button styling needs the shown dialog, so it runs in the show listener on the
                // shared field.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        PureUtils.styleMaterialButtons(BaseGalleryActivity.this, BaseGalleryActivity.this.dialog);
                    }
                });
                BaseGalleryActivity.this.dialog.show();
            }
        });
    }

    /**
     * Empty refresh hooks for subclasses.
     */
    public void onRefreshRequested() {

    }

    public void onRefreshCompleted() {

    }

    /**
     * Returns a new Photo describing the copy, or null after a toast if the write fails. At most
     * one branch copies. An excluded destination is copied into the tree through documentFile;
     * otherwise an excluded source is copied by plain file path. If neither album path is
     * excluded, nothing is written and the result keeps the original path. This method leaves the
     * original file in place.
     */
    public Photo moveToSdCard(Photo originalPhoto, PhotoAlbum fromAlbum, PhotoAlbum toAlbum, DocumentFile documentFile) {
        Photo newPhoto = new Photo(originalPhoto.getDate().getTime(), originalPhoto.getPath(), originalPhoto.getAlbumName(),
                originalPhoto.getId(), originalPhoto.getLatitude(), originalPhoto.getLongitude(), originalPhoto.getDisplayName(), originalPhoto.getContentType());
        // The constructor takes none of width, height or size, so they are copied separately.
        newPhoto.setWidth(originalPhoto.getWidth());
        newPhoto.setHeight(originalPhoto.getHeight());
        newPhoto.setSize(originalPhoto.getSize());

        try {
            if (PureUtils.isExcludedPath(toAlbum.getPath())) {
                newPhoto = PureUtils.copyItemToTree(this, documentFile, newPhoto, toAlbum);
            } else if (PureUtils.isExcludedPath(fromAlbum.getPath())) {
                // A name clash in toAlbum gets a unique display name first. That one name is then
                // used for both the copy target and the new path.
                newPhoto.setDisplayName(PureUtils.resolveUniqueName(newPhoto.getDisplayName(), toAlbum));
                PureUtils.copyFileTo(originalPhoto, toAlbum.getPath() + "/" + newPhoto.getDisplayName());
                newPhoto.setPath(toAlbum.getPath() + "/" + newPhoto.getDisplayName());
            }
        } catch (UnsupportedOperationException e) {
            // The toast is posted to the main-thread handler so it can be shown whatever thread
            // calls this method.
            AppLog.error(tag, "cannot write to sdcard!!!!!Reset treeUri and ask for permission again.");
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseGalleryActivity.this, R.string.move_failed, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        } catch (IOException e) {
            AppLog.errorWithCause(tag, e, "write failed!!");
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseGalleryActivity.this, R.string.move_failed, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        return newPhoto;
    }

    @Override
    public void onUpdateEmptyView(int count) {
        AppLog.debug(tag, "onUpdateEmptyView %s", count);
        AppLog.debug(tag, "current time is: %s", System.currentTimeMillis());
        // Any positive count hides the empty state; this class itself passes 10 only to hide it.
        if (count > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
                emptyAnimationView.cancelAnimation();
            }
        } else {
            if (emptyView != null) {
                AppLog.debug(tag, "playanimation");
                emptyView.setVisibility(View.VISIBLE);
                // The album list plays the empty animation at half speed; every other screen uses
                // the default speed.
                if (this instanceof AlbumListActivity) {
                    emptyAnimationView.setSpeed(0.5f);
                }
                emptyAnimationView.playAnimation();
                emptyAnimationView.loop(true);
            }
        }
    }

    /**
     * With replace true, the photo's tags are replaced by lightBoxTags only when the two sorted
     * lists differ, and the result says whether the photo was saved. With replace false, the
     * union of both lists is added and the photo is always saved. lightBoxTags is sorted in place,
     * so the caller's list order changes.
     */
    protected boolean syncTags(List<String> lightBoxTags, Photo p, boolean replace) {
        // Works on a copy, so sorting does not reorder the photo's own list. With replace true,
        // lightBox [b, a] and photo [a, b] both sort to [a, b], compare equal, and nothing is
        // saved.
        List<String> photoTags = new ArrayList<>(p.getTags());
        if (replace) {
            Collections.sort(lightBoxTags);
            Collections.sort(photoTags);
            if (!photoTags.equals(lightBoxTags)) {
                p.setTags(new ArrayList<String>());
                for (String t : lightBoxTags) {
                    p.addTag(t);
                }
                App.getInstance().getMediaLoader().updateTags(p);
                return true;
            }
        } else {
            // The set removes duplicates across both lists. For example, lightBox [a, b] and photo
            // [b, c] give {a, b, c}, and tags already on the photo are passed to addTag again.
            HashSet<String> tagsToAdd = new HashSet<>();
            tagsToAdd.addAll(lightBoxTags);
            tagsToAdd.addAll(photoTags);
            for (String t : tagsToAdd) {
                p.addTag(t);
            }
            App.getInstance().getMediaLoader().updateTags(p);
            return true;
        }
        return false;
    }

    /**
     * Entry point for storage start-up. It first checks that the build has not expired, then warns
     * if the app was not installed from the store. On API 23 and up it either proceeds at once or
     * requests WRITE_EXTERNAL_STORAGE with request code 1234, answered in
     * onRequestPermissionsResult.
     */
    protected void checkPermissionsAndStart(Bundle savedInstanceState) {
        // the build is only valid for a limited number of days
        if (PureUtils.BUILD_TIMESTAMP + (PureUtils.VALIDITY_DAYS) * 24 * 60 * 60 * 1000L < System.currentTimeMillis()) {
            // Reached once BUILD_TIMESTAMP plus VALIDITY_DAYS days, counted in milliseconds, lies
            // in the past. For example, a VALIDITY_DAYS of 30 adds 30 × 86,400,000 = 2,592,000,000
            // ms. The dialog cannot be dismissed, and the return skips all storage start-up.
            new MaterialDialog.Builder(this)
                    .title("Application not valid")
                    .content(Html.fromHtml("Please download latest version of the application from play store." +
                            "&nbsp;&nbsp;&nbsp;<a href=\"https://play.google.com/store/apps/details?id=com.seltatra.lanrovia\">Click here to visit play store</a>"))
                    .cancelable(false)
                    .show();
            return;
        }
        // Only a warning; start-up goes on either way.
        if (!PureUtils.isInstalledFromStore(this)) {
            Toast.makeText(this, "App is not installed from Google Play store. This will not be allowed in future releases!", Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                AppLog.debug(tag, "permission granted for storage");
                // refreshed is false because the permission was already held, and the saved state
                // is passed on unchanged.
                onStorageReady(false, savedInstanceState);
            } else {

                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The rationale flag is true after an earlier denial without never-ask-again.
                    // Here the request is simply repeated, with no explanation dialog.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1234);
                } else {
                    // Reached before the first request or after "never ask again". The first launch
                    // sends the request at once; the explanation dialog, whose OK sends the
                    // request, appears only once app_first_launch_done is set, and this branch sets
                    // it afterwards.
                    onUpdateEmptyView(0);
                    if (preferences.getBoolean("app_first_launch_done", false)) {
                        final MaterialDialog rationale = new MaterialDialog.Builder(this)
                                .content("Gallery applications need access to External Storage to manage your media files." +
                                        " After clicking OK, you will be prompted to grant permission for Pure Gallery on the next screen.")
                                .positiveText("Ok")
                                .negativeText("Cancel")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog f, DialogAction b) {
                                        ActivityCompat.requestPermissions(BaseGalleryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                1234);
                                    }
                                })
                                .build();
                        rationale.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                PureUtils.applyFonts(rationale.getView());
                                PureUtils.styleMaterialButtons(BaseGalleryActivity.this, rationale);
                            }
                        });
                        rationale.show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1234);
                    }
                    preferences.edit().putBoolean("app_first_launch_done", true).apply();
                }
            }
        } else {
            // Below API 23 storage permission comes with installation, so start-up proceeds
            // without a request.
            onUpdateEmptyView(10);
            onStorageReady(false, savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1234 is handled; other codes pass through with no action.
        AppLog.debug(tag, "onRequestPermissionsResult");
        // 1234: storage permission request
        if (requestCode == 1234) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLog.debug(tag, "permission granted");
                // A positive count hides the empty view shown while waiting. refreshed true tells
                // onStorageReady that the permission has just been granted, and there is no saved
                // state to pass.
                onUpdateEmptyView(10);
                onStorageReady(true, null);
            } else {
                AppLog.debug(tag, "permission denied");
                // A denial only explains. Nothing retries, so start-up stays stopped until
                // checkPermissionsAndStart runs again.
                new MaterialDialog.Builder(this)
                        .content("You need to allow access to External Storage for this Application to work! " +
                                "If you have checked the 'Never ask me again' box while denying the permission previously, you need to enable " +
                                "the permission from Application's system settings.")
                        .positiveText("Ok")
                        .negativeText("Cancel")
                        .show();
            }
            return;
        }
    }

    /**
     * Empty hook where subclasses begin loading media once storage may be read.
     */
    protected void onStorageReady(boolean refreshed, Bundle savedInstanceState) {
    }

    /**
     * Relaunches with this activity's own Intent, so its extras carry over. finish runs first so
     * the current instance closes.
     */
    public void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Tests photo against the selection in App's media types for the current group mode. TAG matches
     * any selected tag. TAG_EXCLUSIVE needs the count of photo tags found in the selection to
     * equal the selection size, so with distinct tags every selected tag must be present. An empty
     * selection matches every photo under TAG_EXCLUSIVE but none under TAG. Modes not listed never
     * match.
     */
    public boolean matches(Photo photo) {
        switch (App.getInstance().getGroupMode()) {
            case TAG:
                for (String tag : photo.getTags()) {
                    if (App.getInstance().getMediaTypes().contains(tag)) {
                        return true;
                    }

                }
                return false;
            case TAG_EXCLUSIVE:
                int count = 0;
                for (String tag : photo.getTags()) {
                    if (App.getInstance().getMediaTypes().contains(tag)) {
                        count++;
                    }
                }
                if (count == App.getInstance().getMediaTypes().size()) {
                    return true;
                }
                return false;
            case LOCATION:
                // LOCATION tests the photo's source, and MEDIA_TYPE tests its media-type label,
                // against the same selection set.
                return App.getInstance().getMediaTypes().contains(photo.getSource());
            case MEDIA_TYPE:
                return App.getInstance().getMediaTypes().contains(MediaType.labelOf(photo.getMediaType()));

        }
        return false;
    }

    /**
     * Returns true only when it has just opened the removable-storage prompt; the caller should
     * then hold its work until the grant returns through onActivityResult. With photos null it
     * checks the album list, otherwise the given photos, and stops at the first excluded path. It
     * returns true with a prompt if no tree is stored for that root, or false if one is. No
     * excluded path gives false.
     */
    public boolean ensureSdCardAccess(List<Photo> photos) {
        if (photos == null) {
            List<PhotoAlbum> albums = App.getInstance().getMediaLoader().getAlbums(false, true, true);
            for (PhotoAlbum album : albums) {
                if (PureUtils.isExcludedPath(album.getPath())) {
                    String extTreePath = App.getInstance().findExcludedFolder(album.getPath());
                    // Stored grants are looked up without a trailing slash: a root ending in '/'
                    // loses that last character before getPathUri.
                    if (extTreePath.charAt(extTreePath.length() - 1) == '/') {
                        extTreePath = extTreePath.substring(0, extTreePath.length() - 1);
                    }
                    Uri treeUri = AppPrefs.getPathUri(extTreePath);
                    if (treeUri == null) {
                        requestSdCardAccess(App.getInstance().findExcludedFolder(album.getPath()));
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            for (Photo photo : photos) {
                if (PureUtils.isExcludedPath(photo.getPath())) {
                    String extTreePath = App.getInstance().findExcludedFolder(photo.getPath());
                    if (extTreePath.charAt(extTreePath.length() - 1) == '/') {
                        extTreePath = extTreePath.substring(0, extTreePath.length() - 1);
                    }
                    Uri treeUri = AppPrefs.getPathUri(extTreePath);
                    if (treeUri == null) {
                        // The prompt is built from the photo's folder path, while the lookup above
                        // used the photo's file path.
                        requestSdCardAccess(App.getInstance().findExcludedFolder(photo.getFolderPath()));
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false without touching any file when a photo lies on an excluded path and none of
     * the roots checked has a stored grant. Otherwise it writes every photo and returns true,
     * whatever happens to each photo. The scan stops at the first excluded photo whose root has a
     * grant, and that tree and root are then used for all photos. The map caches folder lookups
     * across the loop and is cleared at the end.
     */
    public boolean writeTagsToPhotos(List<Photo> photos) {
        boolean sdCardPermissionRequired = false;
        String externalDirectory = null;
        Uri treeUri = null;
        HashMap<String, DocumentFile> rootPathToDocumentFileMap = new HashMap<>();
        for (Photo photo : photos) {
            if (PureUtils.isExcludedPath(photo.getPath())) {
                sdCardPermissionRequired = true;
                externalDirectory = App.getInstance().findExcludedFolder(photo.getPath());
                if (externalDirectory.charAt(externalDirectory.length() - 1) == '/') {
                    externalDirectory = externalDirectory.substring(0, externalDirectory.length() - 1);
                }
                treeUri = AppPrefs.getPathUri(externalDirectory);
                if (treeUri != null) {
                    break;
                }
            }
        }
        if (sdCardPermissionRequired && treeUri == null) {
            AppLog.warn(tag, "writeTagsToPhotos : need SdPermission");
            return false;
        }

        AppLog.warn(tag, "writeTagsToPhotos : writing tags to media on sd card");
        // Counts from 1 and is used only in the progress log.
        int i = 1;
        for (Photo photo : photos) {
            AppLog.debug(tag, "writing tags to %s photo out of total %s", i, photos.size());
            addTagsToFileXmp(photo, treeUri, externalDirectory, rootPathToDocumentFileMap);
            i++;
        }
        rootPathToDocumentFileMap.clear();
        return true;

    }

    /**
     * Returns true only after the rebuilt file has been written back. A JPEG metadata directory
     * selects JpegXmpWriter. Without it, a PNG directory selects
     * FallbackXmpWriter. With neither, the file is left unchanged.
     */
    private boolean addTagsToFileXmp(Photo photo, Uri treeUri, String rootPath, HashMap<String, DocumentFile> map) {
        AppLog.debug(tag, "addTagsToFileXMP - photo %s", photo);
        DataInputStream in = null;
        ByteArrayOutputStream xmpDataByteArrayOutputStream = null;


        try {
            XmpWriter writer = null;

            // Metadata is read only to identify the format; the file is opened again below for the
            // rewrite.
            Metadata metadata = ImageMetadataReader.readMetadata(new File(photo.getPath()));
            JpegDirectory jpegDirectory = metadata.getFirstDirectoryOfType(JpegDirectory.class);
            if (jpegDirectory != null) {

                if (buildXmpDocument(photo) != null) {

                    writer = new JpegXmpWriter(buildXmpDocument(photo));
                }
            } else {
                if (metadata.getFirstDirectoryOfType(PngDirectory.class) != null && buildXmpDocument(photo) != null) {
                    writer = new FallbackXmpWriter(buildXmpDocument(photo));
                }
            }
            if (null == writer) {
                AppLog.error(tag, "not able to determine media type");
                return false;
            }
            in = new DataInputStream(new FileInputStream(new File(photo.getPath())));
            xmpDataByteArrayOutputStream = new ByteArrayOutputStream();
            // The whole rebuilt file is held in memory before anything is written, so the original
            // stays untouched if reading or insertion throws.
            XmpInserter.insert(in, xmpDataByteArrayOutputStream, writer);
            in.close();
            xmpDataByteArrayOutputStream.close();
            OutputStream outputStream = null;
            try {
                // A stored tree means some photo is on removable storage. Each photo then tries
                // the tree first and falls back to a plain file stream when no document is found.
                if (treeUri != null) { // isExcluded
                    outputStream = openOutputStreamForPhoto(photo, treeUri, rootPath, map);
                    if (outputStream == null) {
                        AppLog.debug(tag, "Failed to get outputStream using document file");
                        outputStream = new FileOutputStream(photo.getPath());
                    }
                } else {
                    outputStream = new FileOutputStream(photo.getPath());
                }
                outputStream.write(xmpDataByteArrayOutputStream.toByteArray());
                outputStream.close();
            } catch (Exception e) {
                AppLog.errorWithCause(tag, e, "error writing output stream");
                if (outputStream != null) {
                    try { outputStream.close(); } catch (IOException ignored) { }
                }
                return false;
            }

            return true;
        } catch (Exception e) {
            // Failures before the write step end here, such as unreadable metadata or an
            // unreadable template, and the method returns false.
            AppLog.errorWithCause(tag, e, "error managing streams");
        } finally {
            // On success both streams were already closed above; closing again here covers the
            // exception paths.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (xmpDataByteArrayOutputStream != null) {
                try {
                    xmpDataByteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return false;
    }

    /**
     * Finds the photo inside the granted tree and opens it for writing through the content
     * resolver. It returns null if the folder or file is not found or anything throws, and the
     * caller then uses a plain file stream. Folder lookups are cached in map by parent path.
     */
    private OutputStream openOutputStreamForPhoto(Photo photo, Uri treeUri, String rootPath, HashMap<String, DocumentFile> map) {
        try {
            String parentPath = PureUtils.getParentPath(photo.getPath());
            DocumentFile documentFile = map.get(parentPath);

            if (documentFile == null) {
                documentFile = PureUtils.findDocumentInTree(parentPath, treeUri, rootPath);
                // A null result is stored too, but get cannot tell it from a missing key, so a
                // folder that was not found is searched again for the next photo.
                map.put(parentPath, documentFile);
            }
            if (documentFile != null) {
                DocumentFile file = documentFile.findFile(PureUtils.getFileName(photo.getPath()));
                if (file != null) {
                    return getContentResolver().openOutputStream(file.getUri());
                }
            }
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "getOutputStream");
        }
        return null;
    }

    /**
     * Fills the bundled XMP template asset. The tag placeholder becomes one tag_xmp_format entry
     * per tag, each HTML-encoded, or nothing when there are no tags. The favorite placeholder
     * becomes 1 or 0. For example, the tag a&b is inserted as a&amp;b.
     */
    private String buildXmpDocument(Photo photo) throws IOException {
        InputStream fileInputStream = getAssets().open("sample_xmp.html");
        int size = fileInputStream.available();
        byte[] buffer = new byte[size];
        fileInputStream.read(buffer);
        fileInputStream.close();
        String documentString = new String(buffer);

        StringBuilder tagsContent = new StringBuilder();
        if (photo.hasTags()) {
            for (String tag : photo.getTags()) {
                tagsContent.append(String.format(getString(R.string.tag_xmp_format), TextUtils.htmlEncode(tag)));
            }
            documentString = documentString.replace("<shitty_tag_string_to_replace/>", tagsContent.toString());
        } else {
            documentString = documentString.replace("<shitty_tag_string_to_replace/>", "");
        }
        documentString = documentString.replace("<shitty_fav_number_to_replace/>", photo.isFavorite() ? "1" : "0");
        AppLog.debug(tag, "xmp: %s", documentString);
        return documentString;
    }

    @Subscribe
    public void onMessageEvent(AppEvent.ScanStarted event) {

    }

    /**
     * Default hooks: no screen title, and filtering turned on; subclasses override them.
     */
    public String getScreenTitle() {
        return null;
    }

    public boolean isFilterEnabled() {
        return true;
    }
}
