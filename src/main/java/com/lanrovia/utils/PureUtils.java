/*
 * Static helpers for a gallery app: they restyle views and dialog buttons with the app's fonts and
 * theme colors, start edit, view, share and camera intents, and copy, move, hide and delete media
 * files. Each file operation picks its route with isExcludedPath. Paths under a folder from
 * App.getExcludedFolders go through DocumentFile trees, whose tree URIs come from
 * AppPrefs.getPathUri. Other paths use java.io.File directly. After files change on disk, the
 * MediaLoader is updated with deletePhoto, savePhoto or updateAlbum so its records follow.
 * showIncludedFoldersDialog calls authenticateFingerprint when the fingerprint preference is set,
 * before it reveals hidden albums.
 */
package com.lanrovia.utils;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.PureFileProvider;
import com.lanrovia.album.ImageItem;
import com.lanrovia.album.PureFlexibleAdapter;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.settings.FolderAdapter;

import eu.davidea.flexibleadapter.items.IFlexible;

public class PureUtils {
    private static final String TAG = "q";
    public static int jpegQuality = 75;
    public static long buildTime = 1522972052935L;
    /**
     * The build time that BaseGalleryActivity's expiry check counts from: buildTime itself.
     */
    public static final long BUILD_TIMESTAMP = buildTime;
    /**
     * Days after BUILD_TIMESTAMP during which the build may be used.
     */
    public static final int VALIDITY_DAYS = 30;


    /**
     * Walks the view tree depth first and restyles only TextViews that are not ViewGroups, because
     * the ViewGroup test comes first. A bold typeface gets the medium font, and bold-italic counts
     * as bold. An italic one gets the italic font. Everything else, including a view with no
     * typeface, gets the regular font.
     */
    public static void applyFonts(View view) {
        // Returning early in edit mode keeps layout previews from reaching App.getInstance(); a
        // null view ends the recursion quietly.
        if (view == null || view.isInEditMode()) return;
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyFonts(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeface = App.getInstance().getRegularFont();
            if (textView.getTypeface() != null) {
                if (textView.getTypeface().isBold()) {
                    typeface = App.getInstance().getMediumFont();
                } else if (textView.getTypeface().isItalic()) {
                    typeface = App.getInstance().getItalicFont();
                }
            }
            textView.setTypeface(typeface);

        }
    }

    /**
     * Gives each of the three AlertDialog buttons that getButton returns non-null the same text
     * size and the app font. Missing buttons are skipped one by one.
     */
    public static void styleAlertButtons(Activity activity, AlertDialog alertDialog) {
        if (alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            final TextView textView = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // getDimension already yields pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time by density.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dialog_button_size));
            applyFonts(textView);
        }
        if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            final TextView textView = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dialog_button_size));
            applyFonts(textView);
        }
        if (alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
            final TextView textView = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dialog_button_size));
            applyFonts(textView);
        }
    }

    /**
     * Same styling as styleAlertButtons, for the MaterialDialog action buttons.
     * showIncludedFoldersDialog calls it from the dialog's onShow listener.
     */
    public static void styleMaterialButtons(Activity activity, MaterialDialog materialDialog) {
        if (materialDialog.getActionButton(DialogAction.NEGATIVE) != null) {
            materialDialog.getActionButton(DialogAction.NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dialog_button_size));
            applyFonts(materialDialog.getActionButton(DialogAction.NEGATIVE));

        }
        if (materialDialog.getActionButton(DialogAction.POSITIVE) != null) {
            materialDialog.getActionButton(DialogAction.POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dialog_button_size));
            applyFonts(materialDialog.getActionButton(DialogAction.POSITIVE));
        }
        if (materialDialog.getActionButton(DialogAction.NEUTRAL) != null) {
            materialDialog.getActionButton(DialogAction.NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dialog_button_size));
            applyFonts(materialDialog.getActionButton(DialogAction.NEUTRAL));
        }
    }

    /**
     * resolveAttribute with resolveRefs true follows a reference to a color resource, so data
     * holds the final ARGB int. If the theme lacks the attribute, data keeps its default of 0,
     * which is transparent black. The getters below all work the same way.
     */
    public static int getTextPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.PureTextPrimary, typedValue, true);
        return typedValue.data;
    }

    public static int getTextSecondaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.PureTextSecondary, typedValue, true);
        return typedValue.data;
    }

    /**
     * Alpha 200 of 255 is about 78% opacity. For example, accent 0xFFFF4081 becomes 0xC8FF4081,
     * with the RGB part unchanged.
     */
    public static int getAccentLightColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        return ColorUtils.setAlphaComponent(typedValue.data, 200);
    }

    public static int getPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public static void editImage(final Activity activity, Uri uri, boolean createChooser) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, "image/*");
        // The read grant lets the chosen editor open a content URI it could not otherwise access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            final Intent chosenIntent = Intent.createChooser(intent, "Edit image with:");
            activity.startActivityForResult(createChooser ? chosenIntent : intent, 123);
        }
    }

    /**
     * The FileProvider authority is the package name plus a fixed suffix. It has to equal the
     * provider authority declared in the manifest, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static void openFile(final Activity activity, File file, boolean createChooser) {
        final Uri uri = PureFileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".example.lanrovia.provider", file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The extension variable is reused to hold the MIME type. For example, "photo.JPG" gives
        // "JPG", lowercased to "jpg", then "image/jpeg". An unrecognised or missing extension
        // leaves it null, and the intent then carries the URI with no type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension != null) {
            extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        intent.setDataAndType(uri, extension);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // As with editImage, nothing is started when no app can view this type.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            final Intent chosenIntent = Intent.createChooser(intent, "Open with");
            activity.startActivity(createChooser ? chosenIntent : intent);
        }
    }

    /**
     * No EXTRA_OUTPUT is supplied, so the camera app decides where the capture is stored, and no
     * result is collected.
     */
    public static void openCamera(Activity activity) {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.startActivity(cameraIntent);
    }
    /**
     * Scans every photo first and sends a single ACTION_SEND_MULTIPLE only after the last scan
     * reports back. The AtomicInteger counts down once per completion, so whichever callback comes
     * last triggers the share, whatever the completion order. An empty list starts the counter at
     * 0, no scan runs, and nothing is shared.
     */
    public static void shareMediaItems(final Activity activity, List<Photo> photos) {
        final ArrayList<Uri> uris = new ArrayList<>();
        final AtomicInteger remaining = new AtomicInteger(photos.size());
        for (Photo photo : photos) {
            MediaScanner.scanMediaFile(activity, photo.getPath(), new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // URIs are appended in the order scans finish, which can differ from the order
                    // of the photos list.
                    uris.add(uri);
                    if (remaining.decrementAndGet() == 0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("*/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        final Intent chosenIntent = Intent.createChooser(intent, "Share with");
                        activity.startActivity(chosenIntent);
                    }
                }
            });
        }
    }

    public static void shareMediaItem(final Activity activity, Photo photo) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // CLEAR_WHEN_TASK_RESET removes the share target from this task when the task is reset
        // from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (photo.getMediaType() == MediaType.VIDEO) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }

        MediaScanner.scanMediaFile(activity, photo.getPath(), new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(Intent.createChooser(intent, "Share with"));
            }
        });
    }

    /**
     * Deletes through java.io.File and logs the path together with whether File.delete reported
     * success.
     */
    private static boolean deleteFile(String path) {
        File file = new File(path);
        boolean success = file.delete();
        AppLog.debug("PureUtils", "file: %s deleted:%s", path, success);
        return success;
    }

    /**
     * The deletion route is chosen once, from the first photo. If that path is excluded, every
     * photo in the list is deleted by name inside the album's DocumentFile. Otherwise each is
     * deleted with File.delete. Each photo deleted on either route is then removed from
     * MediaLoader. An empty list does nothing, because excluded is false and the loop has no
     * items.
     */
    public static void deleteMediaItems(List<Photo> photos, PhotoAlbum album) {
        DocumentFile documentFile = null;
        String excludedPath = "";
        Uri uri = null;
        final boolean excluded = photos.size() > 0 ? PureUtils.isExcludedPath(photos.get(0).getPath()) : false;
        if (excluded) {
            // The tree URI is found from the first photo's excluded folder, while excludedPath is
            // found from the album path. findAlbumDocument strips excludedPath from the album path
            // to get the folders to walk.
            uri = AppPrefs.getPathUri(App.getInstance().findExcludedFolder(photos.get(0).getPath()));
            excludedPath = App.getInstance().findExcludedFolder(album.getPath());
        }

        for (Photo photo : photos) {
            if (excluded) {
                // The album document is looked up lazily, once, and reused for the remaining
                // photos. If the lookup returns null, it is attempted again for each later photo.
                // Photos handled while it is null are neither deleted nor removed from the loader.
                if (documentFile == null) {
                    AppLog.debug(TAG, "had to find album's DocumentFile");
                    documentFile = PureUtils.findAlbumDocument(album, uri, excludedPath);
                }

                if (documentFile != null) {
                    PureUtils.deleteDocumentFile(photo.getPath(), documentFile);
                    App.getInstance().getMediaLoader().deletePhoto(photo);
                }
            } else {
                PureUtils.deleteFile(photo.getPath());
                App.getInstance().getMediaLoader().deletePhoto(photo);
            }
        }
    }

    /**
     * Converts the theme's actionBarSize dimension to pixels with the current display metrics. It
     * returns 0 when the theme does not define the attribute.
     */
    public static int getActionBarSize(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Loads albums filtered by the two hidden-content preferences and sorts them
     * case-insensitively by title. It then shows them through a FolderAdapter in a MaterialDialog
     * with dividers and the dialog animation style, and returns the dialog after show().
     * selectionDialog and ignoreCallbacks are passed unchanged to FolderAdapter and to the rebuilt
     * dialog.
     */
    public static MaterialDialog showIncludedFoldersDialog(final BaseGalleryActivity activity, final String title, boolean selectionDialog, boolean ignoreCallbacks) {
        final List<PhotoAlbum> folders = App.getInstance().getMediaLoader().getAlbums(false, AppPrefs.isShowHiddenDirectories(), AppPrefs.isShowHiddenAlbums());
        // Hidden content counts as already shown only when both preferences are on. With just one
        // of them on, the Show Hidden button is still offered.
        final boolean showingHiddens = AppPrefs.isShowHiddenDirectories() && AppPrefs.isShowHiddenAlbums();

        Collections.sort(folders, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareAlbums((PhotoAlbum) o1, (PhotoAlbum) o2);
            }

            public int compareAlbums(PhotoAlbum leftAlbum, PhotoAlbum rightAlbum) {
                // Lowercasing makes the order case-insensitive. For example, "beach" sorts before
                // "Camera", whereas plain compareTo would put "Camera" first, because 'C' (67) is
                // less than 'b' (98).
                return leftAlbum.getTitle().toLowerCase().compareTo(rightAlbum.getTitle().toLowerCase());
            }
        });

        final boolean hasHiddens = App.getInstance().getMediaLoader().hasHiddenAlbums();
        final FolderAdapter folderAdapter = new FolderAdapter(folders, selectionDialog, activity, ignoreCallbacks);
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
                .title(title)
                .titleColorAttr(R.attr.colorAccent)
                .titleGravity(GravityEnum.CENTER)
                .adapter(folderAdapter, new LinearLayoutManager(activity));


        // The neutral button exists only when the loader reports hidden albums and they are not
        // already both visible.
        if (hasHiddens && !showingHiddens) {
            dialogBuilder.neutralText("Show Hidden").onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(final MaterialDialog dialog, DialogAction which) {
                    // The callback turns both preferences on, closes this dialog and posts a new
                    // call to this method on the activity's handler. The posted call rebuilds the
                    // list with hidden albums included, using the same title and flags.
                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            AppPrefs.setShowHiddenAlbums(true);
                            AppPrefs.setShowHiddenDirectories(true);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            activity.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    PureUtils.showIncludedFoldersDialog(activity, title, selectionDialog, ignoreCallbacks);
                                }
                            });
                        }
                    };

                    // With fingerprint locking on, the callback runs only after
                    // authenticateFingerprint's dismiss listener sees the activity authenticated.
                    // Without it, the callback runs at once.
                    if (AppPrefs.isUseFingerprint()) {
                        authenticateFingerprint(callback, activity, activity.getHandler());
                    } else {
                        callback.run();
                    }

                }
            });
        }

        final MaterialDialog materialDialog = dialogBuilder.build();
        final RecyclerView recyclerView = materialDialog.getRecyclerView();
        if (recyclerView != null) {
            // getRecyclerView can be null, so the divider is added only when the dialog has a list
            // view.
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }

        // getWindow can return null. The resulting NullPointerException is caught and logged, so
        // the dialog still shows, just without the custom window animation.
        try {
            materialDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (NullPointerException e) {
            AppLog.errorWithCause("showIncludedFoldersDialog", e, "NPE");
        }
        // Button styling waits for onShow, when styleMaterialButtons can find the dialog's action
        // buttons as displayed.
        materialDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                styleMaterialButtons(activity, materialDialog);
            }
        });
        materialDialog.show();
        return materialDialog;
    }

    /**
     * Looks up the framework's navigation_bar_height dimension by name. getIdentifier returns 0
     * when that resource is absent, and the method then returns 0. The value is the configured
     * size, whether or not a bar is visible at that moment.
     */
    public static int getNavigationBarHeight() {
        int result = 0;
        Context context = App.getInstance().getApplicationContext();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Cuts at the last '/'. For example, "/a/b/c.jpg" gives "/a/b", and "/c.jpg" gives "". A path
     * with no '/' makes lastIndexOf return -1, substring throws, and "/" is returned.
     */
    public static String getParentPath(String path) {
        String parent = "";
        try {
            parent = path.substring(0, path.lastIndexOf("/"));
        } catch (IndexOutOfBoundsException ioe) {
            parent = "/";
        }

        return parent;
    }

    /**
     * Returns the name of the directory holding the file. For example, "/sdcard/DCIM/Camera/a.jpg"
     * has parent "/sdcard/DCIM/Camera", which gives "Camera". A path without any '/' throws
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    public static String getFolderName(String path) {
        String parent = path.substring(0, path.lastIndexOf("/"));
        String folder = parent.substring(parent.lastIndexOf("/") + 1, parent.length());
        return folder;
    }

    /**
     * Returns the text after the last '/', so "/a/b/c.jpg" gives "c.jpg". A path without '/' comes
     * back whole, because lastIndexOf returns -1 and the substring then starts at 0. Null or empty
     * input gives "".
     */
    public static String getFileName(String path) {
        String filename = "";
        try {
            if (!TextUtils.isEmpty(path)) {
                filename = path.substring(path.lastIndexOf("/") + 1, path.length());
            }
        } catch (IndexOutOfBoundsException ioe) {
        }

        return filename;
    }

    /**
     * Each capture gets a new file, named after the current time in milliseconds, in a LanroVia
     * folder on external storage. The folder is created on first use.
     */
    public static Uri createCaptureUri() {
        final File root = new File(Environment.getExternalStorageDirectory().getPath() + "/LanroVia");

        if (!root.exists()) {
            root.mkdirs();
        }

        return Uri.fromFile(new File(root, System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Uses decimal units (1000, not 1024) and rounds up to at most two decimals, with '#.##'
     * dropping trailing zeros. For example, 1,500 gives 1.5, shown as "1.5 KB", and 1,234,567 goes
     * to formatMegabytes, where 1.234567 rounds up to "1.24 MB". An int limits the input to about
     * 2.1 GB.
     */
    public static String formatSize(int size) {
        if (size < 1000000) {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            double kb = 1.0 * size / 1000;
            return df.format(kb) + " KB";
        }


        return formatMegabytes(size) + " MB";
    }

    public static String formatMegabytes(int size) {
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);
        // CEILING rounds any remainder upward, so 2,000,001 bytes gives 2.000001, shown as "2.01"
        // rather than "2".
        double mb = 1.0 * size / 1000000;
        return df.format(mb);
    }

    /**
     * Creates an empty .nomedia file in the album folder, through the saved tree URI when the path
     * is excluded and through File otherwise. Only on success does it mark the album as a no-media
     * folder and save it to MediaLoader. createNewFile returns false when .nomedia already exists,
     * so an already hidden folder reports false and its record is left unchanged.
     */
    public static boolean hideAlbum(PhotoAlbum album) {
        boolean success = false;
        try {
            if (PureUtils.isExcludedPath(album.getPath())) {
                final DocumentFile document = PureUtils.createDocumentFile(App.getInstance().getApplicationContext(), ".nomedia", album);
                success = document != null;
            } else {
                final File file = new File(album.getPath(), ".nomedia");
                success = file.createNewFile();
            }

            if (success) {
                album.setNoMediaFolder(true);
                App.getInstance().getMediaLoader().updateAlbum(album);
            }
        } catch (IOException e) {
            AppLog.errorWithCause(TAG, e, "hideAlbum");
        }

        return success;
    }

    /**
     * Starts from success and deletes .nomedia only where it exists. A missing file therefore
     * still counts as success, and the album is marked visible. A failed delete leaves the record
     * unchanged. Any exception returns false before the record is touched.
     */
    public static boolean showAlbum(PhotoAlbum album) {
        boolean success = true;
        try {
            if (PureUtils.isExcludedPath(album.getPath())) {
                final DocumentFile document = PureUtils.findDocumentForPath(App.getInstance().getApplicationContext(), album.getPath() + "/.nomedia");
                if (document != null && !document.delete()) {
                    success = false;
                }

            } else {
                final File file = new File(album.getPath(), ".nomedia");
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }

            if (success) {
                album.setNoMediaFolder(false);
                App.getInstance().getMediaLoader().updateAlbum(album);
            }
        } catch (Exception e) {
            return false;
        }

        return success;
    }

    /**
     * Returns "" when the package info cannot be found; the error is logged rather than thrown.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.errorWithCause(TAG, e, "getVersionName");
        }

        return versionName;
    }

    /**
     * Returns true only when the installer package is one of the two listed names. A null
     * installer, as for a package installed without a store, gives false.
     */
    public static boolean isInstalledFromStore(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * ActivityManager.isLowRamDevice exists from KitKat on. Earlier releases, and a null service,
     * fall through to false.
     */
    public static boolean isLowRamDevice(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.isLowRamDevice()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies or moves each photo into the album folder under a unique name, in a background task.
     * For each success, it saves a new Photo record and collects both the new record and the
     * original. After the loop it posts PhotosLoaded with the new records and PhotosUpdated with
     * the originals, then calls scanCallback when one is given. A move is a File.renameTo, which
     * fails across filesystems. A failed copy or rename skips that photo, and it appears in
     * neither list.
     */
    public static void transferToAlbum(final List<Photo> photos, final PhotoAlbum album, final boolean copy, final MediaScanner.ScanCallback scanCallback) {
        final List<Photo> updatedPhotos = new ArrayList<>();
        final List<Photo> newPhotos = new ArrayList<>();
        // The whole transfer runs on the AsyncTask thread pool. The events and scanCallback are
        // issued from that thread after the loop; only the toast is posted to the main thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (Photo photo : photos) {
                    // A photo already in the target album stops the run at this point. Toast needs
                    // a Looper thread, so the message is posted to the main looper instead of
                    // being shown from the pool thread.
                    if (album.equals(photo.getAlbum())) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(App.getInstance().getApplicationContext(), "Image is already part of " + album.getTitle() + " album!", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    File fileFrom = new File(photo.getPath());
                    String destinationDirectory = album.getPath();
                    // Appends '/' unless the album path already ends with one. For example,
                    // "/sdcard/Trips" becomes "/sdcard/Trips/", while "/sdcard/Trips/" stays as it
                    // is.
                    if (!destinationDirectory.substring(destinationDirectory.length() - 1, destinationDirectory.length()).equals("/")) {
                        destinationDirectory = destinationDirectory + "/";
                    }
                    // Picking a name no existing file uses keeps FileOutputStream from overwriting
                    // a file already in the album.
                    String resolvedName = resolveUniqueName(photo.getDisplayName(), album);
                    String destinationPath = destinationDirectory + resolvedName;
                    File fileTo = new File(destinationPath);

                    if (copy) {
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new FileInputStream(fileFrom);
                            out = new FileOutputStream(fileTo);

                            byte[] buf = new byte[1024];
                            int len;
                            // read returns -1 at end of file, which ends the loop. A 1 KB buffer
                            // means one write per KB read.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException ioe) {
                            AppLog.errorWithCause(TAG, ioe, "moveToAlbum");
                            // A failed copy leaves no partial file and no record.
                            fileTo.delete();
                            continue;
                        } finally {
                            // Close the streams
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (fileFrom.renameTo(fileTo)) {
                        // The moved original leaves the database; a failed move transfers nothing.
                        App.getInstance().getMediaLoader().deletePhoto(photo);
                    } else {
                        continue;
                    }

                    // The new record keeps the original's date, id, location, size, dimensions,
                    // MIME type and duration. Only the path, folder name and file name change.
                    Photo newPhoto = new Photo(photo.getDate().getTime(), destinationPath, getFolderName(destinationPath), photo.getId(), photo.getLatitude(), photo.getLongitude(), resolvedName, photo.getContentType());
                    newPhoto.setSize(photo.getSize());
                    newPhoto.setWidth(photo.getWidth());
                    newPhoto.setHeight(photo.getHeight());
                    newPhoto.setDuration(photo.getDuration());
                    // Only photos that reached this point, through a finished copy or a successful
                    // rename, are saved and added to the two event lists.
                    App.getInstance().getMediaLoader().savePhoto(newPhoto);
                    newPhotos.add(newPhoto);
                    updatedPhotos.add(photo);
                }
                EventBus.getDefault().post(new AppEvent.PhotosLoaded(newPhotos));
                EventBus.getDefault().post(new AppEvent.PhotosUpdated(updatedPhotos));

                if (scanCallback != null) {
                    scanCallback.onComplete();
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets the transfer run alongside other AsyncTasks rather than
        // queuing on the serial default executor.
        new RunnableTask(task, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appending '/' lets a folder path match an excluded entry that ends with a slash. For
     * example, "/storage/ABCD/Pics" becomes "/storage/ABCD/Pics/" and contains "/storage/ABCD/".
     * contains matches anywhere in the string, not only at the start. The first excluded folder
     * that matches decides the result.
     */
    public static boolean isExcludedPath(String path) {
        for (String p : App.getInstance().getExcludedFolders()) {
            if ((path + "/").contains(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the file name taken from path among documentFile's direct children, deletes the
     * match, and logs both times in seconds. findFile lists the folder's children on each call,
     * which is why the search is timed. A missing file is ignored, and a NullPointerException is
     * printed, not rethrown.
     */
    public static void deleteDocumentFile(String path, DocumentFile documentFile) {
        try {
            long startTime = System.currentTimeMillis();
            DocumentFile foundFile = documentFile.findFile(getFileName(path));
            long elapsed = System.currentTimeMillis() - startTime;
            AppLog.debug("jdoe", "file search in %s seconds for %s", elapsed / (double) 1000, path);

            if (foundFile != null) {
                startTime = System.currentTimeMillis();
                foundFile.delete();
                elapsed = System.currentTimeMillis() - startTime;
                AppLog.debug("jdoe", "file deleted in %s seconds -- %s", elapsed / (double) 1000, path);
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recurses until no file of that name exists in the album. Each round adds "_new" before the
     * extension: "a.jpg" becomes "a_new.jpg", then "a_new_new.jpg"; a name without one gets it at
     * the end.
     */
    public static String resolveUniqueName(String currentName, PhotoAlbum album) {
        // Existence is checked with java.io.File, so this works for paths the process can read
        // directly. resolveUniqueDocumentName below does the same check through
        // DocumentFile.findFile.
        String resolvedName = currentName;
        File currentFile = new File(album.getPath() + "/" + resolvedName);

        if (currentFile.exists()) {
            int dot = resolvedName.lastIndexOf('.');
            resolvedName = dot > 0 ? resolvedName.substring(0, dot) + "_new" + resolvedName.substring(dot) : resolvedName + "_new";

            return resolveUniqueName(resolvedName, album);
        }

        return resolvedName;
    }

    /**
     * Same "_new" naming as resolveUniqueName, except each round asks documentFile.findFile
     * whether a child of that name exists. copyItemToTree uses it for folders reached through a
     * tree URI.
     */
    private static String resolveUniqueDocumentName(String currentName, DocumentFile documentFile) {
        String resolvedName = currentName;
        final DocumentFile exists = documentFile.findFile(resolvedName);
        if (exists != null) {
            int dot = resolvedName.lastIndexOf('.');
            resolvedName = dot > 0 ? resolvedName.substring(0, dot) + "_new" + resolvedName.substring(dot) : resolvedName + "_new";

            return resolveUniqueDocumentName(resolvedName, documentFile);
        }

        return resolvedName;
    }

    /**
     * Walks down from the tree root one child per segment, after removing excludedPath. For
     * example, with excludedPath "/storage/X" and path "/storage/X/DCIM/a.jpg", the relative path
     * "DCIM/a.jpg" is found as child "DCIM", then "a.jpg". A missing segment at any depth returns
     * null.
     */
    public static DocumentFile findDocumentInTree(String path, Uri treeUri, String excludedPath) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(App.getInstance().getApplicationContext(), treeUri);
        String relativePath = path.replace(excludedPath, "");
        // Strips one leading '/', so split does not produce an empty first segment that findFile
        // would look up.
        relativePath = (relativePath.charAt(0) == '/') ? relativePath.substring(1, relativePath.length()) : relativePath;
        String[] splitPath = relativePath.split("/");
        for (String p : splitPath) {
            documentFile = documentFile.findFile(p);
            if (documentFile == null) {
                return null;
            }
        }

        return documentFile;
    }

    /**
     * The same segment walk as findDocumentInTree, applied to the album's folder path. It gives
     * deleteMediaItems the folder document whose children are deleted by name.
     */
    public static DocumentFile findAlbumDocument(PhotoAlbum album, Uri treeUri, String excludedPath) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(App.getInstance().getApplicationContext(), treeUri);
        String albumPath = album.getPath().replace(excludedPath, "");
        albumPath = (albumPath.charAt(0) == '/') ? albumPath.substring(1, albumPath.length()) : albumPath;
        String[] splitPath = albumPath.split("/");

        for (String p : splitPath) {
            documentFile = documentFile.findFile(p);
            if (documentFile == null) {
                return null;
            }
        }

        return documentFile;
    }

    /**
     * Changes the given photo in place. Its display name becomes unique within documentFile, and
     * its path and album name now point into the album. A document with that name and the photo's
     * content type is then created, and the bytes are copied from the old path. Returns the same
     * photo, or null when documentFile or the output stream is null. In the latter case the
     * photo's fields have already been changed.
     */
    public static Photo copyItemToTree(Context context, DocumentFile documentFile, Photo photo, PhotoAlbum album) throws IOException {
        // The source path is kept here because setPath below overwrites it before the copy starts.
        final String fromStr = photo.getPath();
        if (documentFile != null) {
            photo.setDisplayName(resolveUniqueDocumentName(photo.getDisplayName(), documentFile));
            final String toStr = album.getPath() + "/" + photo.getDisplayName();
            photo.setPath(toStr);
            photo.setAlbumName(getFolderName(photo.getPath()));
            final DocumentFile destFile = documentFile.createFile(photo.getContentType(), photo.getDisplayName());

            // Both streams are closed by try-with-resources, also when the copy fails.
            try (OutputStream out = context.getContentResolver().openOutputStream(destFile.getUri());
                 InputStream in = new FileInputStream(fromStr)) {

                byte[] buffer = new byte[4 * 1024];
                int read;

                if (out != null) {

                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }

                    // flush pushes any bytes the provider's stream still buffers before the photo
                    // is returned; the streams close afterwards in try-with-resources.
                    out.flush();

                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Creates any missing parent directories of fileDest, then copies the photo's bytes there.
     * FileOutputStream truncates an existing file of that name, so it is replaced. Both streams
     * close through try-with-resources, even when an IOException propagates.
     */
    public static void copyFileTo(Photo photo, String fileDest) throws IOException {

        try (InputStream in = new FileInputStream(photo.getPath())) {
            final File folders = new File(getParentPath(fileDest));
            if (!folders.exists()) {
                folders.mkdirs();
            }
            File finalDest = new File(folders, getFileName(fileDest));

            try (OutputStream out = new FileOutputStream(finalDest)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[4 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    private static DocumentFile createDocumentFile(Context context, String fileName, PhotoAlbum album) {
        final String excludedPath = App.getInstance().findExcludedFolder(album.getPath());
        final Uri uriToFile = AppPrefs.getPathUri(excludedPath);
        try {
            context.grantUriPermission(context.getPackageName(), uriToFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // A persistable grant keeps access to the tree across app restarts, so later calls can
            // reuse the saved URI.
            context.getContentResolver().takePersistableUriPermission(uriToFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } catch (UnsupportedOperationException ex) {
            // may not have write access to the tree
            AppLog.error(TAG, "cannot write to sdcard!!!!!Reset treeUri and ask for permission again.");
            return null;
        }

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriToFile);
        // The album folder is created with File.mkdirs if it is absent, before the walk below
        // looks for it by name.
        final File folder = new File(album.getPath());
        if (!folder.exists()) {
            folder.mkdirs();
        }

        String relativePath = album.getPath().replace(excludedPath, "");
        relativePath = (relativePath.charAt(0) == '/') ? relativePath.substring(1, relativePath.length()) : relativePath;
        String[] splitPath = relativePath.split("/");
        for (String s : splitPath) {
            documentFile = documentFile.findFile(s);
            if (documentFile == null) {
                return null;
            }
        }

        return documentFile.createFile("*/*", fileName);
    }

    /**
     * Unlike findDocumentInTree, this walks only the parent folder's segments, then looks up the
     * file name in the last folder. Empty segments are skipped, so a leading '/' or a doubled '//'
     * does no harm. For example, "/storage/X/Pics/.nomedia" with excluded folder "/storage/X"
     * walks "Pics" and finds ".nomedia". A missing folder returns null.
     */
    private static DocumentFile findDocumentForPath(Context context, String filePath) {
        final String excludedPath = App.getInstance().findExcludedFolder(filePath);
        final Uri uriToFile = AppPrefs.getPathUri(excludedPath);

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriToFile);
        String relativePath = PureUtils.getParentPath(filePath).replace(excludedPath, "");
        String[] splitPath = relativePath.split("/");

        for (String s : splitPath) {
            if (!TextUtils.isEmpty(s)) {
                documentFile = documentFile.findFile(s);
                if (documentFile == null) {
                    return null;
                }
            }
        }

        return documentFile.findFile(PureUtils.getFileName(filePath));
    }

    /**
     * Keeps only selected items that are ImageItems, in the order getSelectedPositions lists them.
     * Headers or other item types at selected positions are left out.
     */
    public static List<Photo> getSelectedMediaItems(PureFlexibleAdapter flexibleAdapter) {
        List<Photo> mediaItems = new ArrayList<>();
        for (int i = 0; i < flexibleAdapter.getSelectedPositions().size(); i++) {
            int idx = flexibleAdapter.getSelectedPositions().get(i);
            final IFlexible iFlexible = flexibleAdapter.getItem(idx);
            if (iFlexible instanceof ImageItem) {
                mediaItems.add(((ImageItem) iFlexible).getPhoto());
            }
        }
        return mediaItems;
    }

    /**
     * Shows a dialog with a replaying animation while Reprint listens for a fingerprint. On
     * success, the activity is marked authenticated and the dialog is dismissed. The dismiss
     * listener then cancels authentication, stops the animation and posts callback only if the
     * activity is authenticated. A failure shows a toast and clears the flag but leaves the dialog
     * open. Closing the dialog without a match runs nothing.
     */
    public static void authenticateFingerprint(final Runnable callback, final BaseGalleryActivity activity, final Handler handler) {
        // Logs a custom analytics event on every call, before the dialog appears.
        Answers.getInstance().logCustom(new CustomEvent("Fingerprint: Enabled"));
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        final View view = activity.getLayoutInflater().inflate(R.layout.fingerprint_layout, null);

        final LottieAnimationView animationView = (LottieAnimationView) view.findViewById(R.id.animation_view);

        // Replays the animation at 0.75 speed after each play ends, until the activity is
        // authenticated. The check inside keeps a pending replay from starting once authentication
        // has succeeded.
        final Runnable restartAnimation = new Runnable() {
            @Override
            public void run() {
                if (!activity.isAuthenticated()) {
                    animationView.setSpeed(0.75f);
                    animationView.playAnimation();
                }
            }
        };

        final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Posting the replay 750 ms later puts a pause between loops, and the dismiss
                // listener removes any replay still pending.
                handler.postDelayed(restartAnimation, 750);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        };
        animationView.addAnimatorListener(animatorListener);
        builder.setView(view);

        // builder.show() creates and shows the dialog. Both authentication callbacks and the
        // dismiss listener refer to the dialog it returns.
        final AlertDialog dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Reprint.cancelAuthentication();
                // The listener is removed before the animation is cancelled, because cancelling
                // can report the end of the animation and schedule another replay.
                animationView.removeAnimatorListener(animatorListener);
                animationView.cancelAnimation();
                animationView.invalidate();
                handler.removeCallbacks(restartAnimation);
                if (activity.isAuthenticated()) {
                    // callback is posted to the handler rather than run here, so it runs after the
                    // dismissal has finished.
                    handler.post(callback);
                }
            }
        });

        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                Toast.makeText(activity, "Fingerprint verified!", Toast.LENGTH_SHORT).show();
                activity.setAuthenticated(true);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                Toast.makeText(activity, "Fingerprint failed!", Toast.LENGTH_LONG).show();
                activity.setAuthenticated(false);
            }


        });
    }
}
