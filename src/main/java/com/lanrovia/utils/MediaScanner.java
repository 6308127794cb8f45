/*
 * Syncs the app's stored albums and photos with media files on device storage, and shows ongoing
 * notifications while scans or tag updates run. scanWholeDevice gathers directories depth-first
 * through collectScanDirectories, recording ignored names as excluded paths, then runs
 * scanFileOrDirectory on each. A shared AtomicInteger counts completions, and only the last one
 * prunes vanished albums when cleanMissing is set, reloads albums, cancels the notification and
 * posts a refresh event. scanFileOrDirectory looks only at a directory's direct children: media
 * paths go to storePhotos, which reads metadata into each Photo and saves the batch, and with
 * cleanMissing, stored photos absent from disk are deleted.
 */
package com.lanrovia.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;
import com.seltatra.lanrovia.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

public class MediaScanner {

    /**
     * Fixed ids let each cancel method remove exactly what its show method posted. The scan and
     * tag-update notifications use different ids, so both can be visible at once and cancelling
     * one leaves the other.
     */
    private static final int MEDIA_SCAN_NOTIFICATION_ID = 1234219;
    private static final int TAGS_NOTIFICATION_ID = 1234291;
    private static final String NOTIFICATION_CHANNEL = "pure_channel";
    private static final String NOTIFICATION_TITLE = "Pure";

    /**
     * Needs to run before the show methods on Android O and above, since their builders post to
     * NOTIFICATION_CHANNEL. Below O there are no channels and this does nothing; the channel it
     * creates is silent, with no sound, vibration or lights.
     */
    public static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_TITLE, NotificationManager.IMPORTANCE_DEFAULT);

                nc.setDescription("Pure Gallery Notifications");
                nc.setSound(null, null);
                nc.enableVibration(false);
                nc.enableLights(false);

                nm.createNotificationChannel(nc);
            }

        }
    }

    /**
     * Posts an ongoing tag-update notification tinted with color. setOngoing keeps it from being
     * swiped away, so it stays until cancelTagUpdateNotification runs, and setOnlyAlertOnce stops
     * a repost under the same id from alerting again. Any exception is logged rather than thrown.
     */
    public static void showTagUpdateNotification(int color) {
        try {
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(App.getInstance().getApplicationContext(), NOTIFICATION_CHANNEL);
            } else {
                builder = new NotificationCompat.Builder(App.getInstance().getApplicationContext());
            }

            builder.setOnlyAlertOnce(true).setSmallIcon(R.drawable.image_vector).setVibrate(new long[]{0L}).setOngoing(true).setColor(color);

            // On O and above only a title is set; older versions show the app name as the title
            // and put the status in the text line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setContentTitle("Updating tags");
            } else {
                builder.setContentText("Updating tags").setContentTitle("Pure Gallery");
            }

            NotificationManager nm = (NotificationManager)App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.notify(TAGS_NOTIFICATION_ID, builder.build());
            }
        }
        catch (Exception ex) {
            AppLog.errorWithCause("MediaScanner", ex, "postMediaScanNotification");
        }
    }

    public static void cancelTagUpdateNotification() {
        try {
            NotificationManager nm = (NotificationManager)App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.cancel(TAGS_NOTIFICATION_ID);
            }
        }
        catch (NullPointerException ex) {
            AppLog.errorWithCause("MediaScanner", ex, "postMediaScanNotification");
        }
    }

    /**
     * Same as showTagUpdateNotification but under the media-scan id. Here only a
     * NullPointerException is caught and logged, so other exceptions reach the caller.
     */
    public static void showScanNotification(int color) {
        try {
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(App.getInstance().getApplicationContext(), NOTIFICATION_CHANNEL);
            } else {
                builder = new NotificationCompat.Builder(App.getInstance().getApplicationContext());
            }

            builder.setOnlyAlertOnce(true).setSmallIcon(R.drawable.image_vector).setVibrate(new long[]{0L}).setOngoing(true).setColor(color);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setContentTitle("Media scan in progress");
            } else {
                builder.setContentText("Media scan in progress").setContentTitle("Pure Gallery");
            }

            NotificationManager nm = (NotificationManager)App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.notify(MEDIA_SCAN_NOTIFICATION_ID, builder.build());
            }
        }
        catch (NullPointerException ex) {
            AppLog.errorWithCause("MediaScanner", ex, "postMediaScanNotification");
        }
    }

    public static void cancelScanNotification() {
        try {
            NotificationManager nm = (NotificationManager)App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.cancel(MEDIA_SCAN_NOTIFICATION_ID);
            }
        }
        catch (NullPointerException ex) {
            AppLog.errorWithCause("MediaScanner", ex, "postMediaScanNotification");
        }
    }

    /**
     * Scans each path in folders with scanPath and calls callback once, after every path has
     * reported completion. The counter starts at folders.size(), so an empty list never reaches
     * zero and callback is never called.
     */
    public static void scanDirectories(List<String> folders, final ScanCallback callback, boolean cleanMissing) {
        final AtomicInteger remaining = new AtomicInteger(folders.size());

        final List<String> excludedFolders = App.getInstance().getMediaLoader().getExcludedPaths();

        for (final String path : folders) {
            MediaScanner.scanPath(path, new ScanCallback() {
                @Override
                public void onComplete() {
                    // AtomicInteger keeps the countdown correct even if completions arrive on
                    // different threads. Only the completion that brings it to zero forwards to
                    // callback.
                    int count = remaining.decrementAndGet();

                    AppLog.info("MediaScanner", "done with %s :directories remaining for scan %s", path, count);

                    if (count == 0) {
                        callback.onComplete();
                    }

                }
            }, excludedFolders, cleanMissing);
        }
    }

    /**
     * Depth-first walk that appends fileOrDirectory and every non-ignored directory beneath it to
     * directories, and returns that same list. A directory with an ignored name goes to
     * addExcludedPath and its whole subtree is skipped; a plain file adds nothing. Example:
     * /sdcard holding DCIM/Camera and Android gives /sdcard, /sdcard/DCIM and /sdcard/DCIM/Camera,
     * with /sdcard/Android excluded.
     */
    private static List<File> collectScanDirectories(File fileOrDirectory, List<File> directories) {
        try {
            if (fileOrDirectory.isDirectory()) {
                // Only the top-level call can reach this with an ignored name, since the loop
                // below checks each child's name before recursing.
                if (isIgnoredDirectory(fileOrDirectory.getName())) {
                    App.getInstance().getMediaLoader().addExcludedPath(fileOrDirectory.toString());
                    return directories;
                }

                directories.add(fileOrDirectory);

                // listFiles returns null when the directory can't be read, which leaves the
                // directory itself listed but its children unexplored.
                File[] files = fileOrDirectory.listFiles();

                if (files != null) {
                    for (File directory : files) {
                        if (directory.isDirectory()) {
                            if (!isIgnoredDirectory(directory.getName())) {
                                collectScanDirectories(directory, directories);
                            } else {
                                App.getInstance().getMediaLoader().addExcludedPath(directory.toString());
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex) {
            AppLog.errorWithCause("MediaScanner", ex, "getDirectoriesToScan");
        }

        return directories;
    }

    /**
     * When an activity is given and App reports it is already observing, this only shows a toast
     * and returns. A null activity skips that check, the notification and the final refresh event.
     * With cleanMissing, albums whose folder no longer exists are pruned once every directory is
     * done.
     */
    public static void scanWholeDevice(final BaseGalleryActivity activity, final boolean cleanMissing) {
        if (activity != null && App.getInstance().isObserving()) {
            try {
                Toast.makeText(App.getInstance().getApplicationContext(), "MediaScan is already in progress. Please wait till it is finished", Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                AppLog.errorWithCause("MediaScanner", e, "scanWholeDevice");
            }
            return;
        }

        String[] locations = StorageUtils.getStoragePaths(App.getInstance().getApplicationContext());
        boolean hasSeenExternalDir = false;

        File appExternalDir = Environment.getExternalStorageDirectory();

        if (activity != null) {
            showScanNotification(PureUtils.getAccentColor(activity));
        }

        final long start = System.currentTimeMillis();

        List<File> directories = new ArrayList<>();

        if (locations.length > 0) {
            for (String location : locations) {
                if (!TextUtils.isEmpty(location)) {
                    // File.toString carries no trailing slash, so one is dropped before comparing;
                    // e.g. "/storage/emulated/0/" becomes "/storage/emulated/0".
                    if (location.endsWith("/")) {
                        location = location.substring(0, location.length() - 1);

                    }

                    // Matching the primary external directory only marks it as seen. Any other
                    // root is passed to App.addExcludedFolder, while the directories below it are
                    // still collected.
                    if (location.equalsIgnoreCase(appExternalDir.toString())) {
                        hasSeenExternalDir = true;
                    } else {
                        App.getInstance().addExcludedFolder(location);
                    }

                    File file = new File(location);

                    directories.addAll(collectScanDirectories(file, new ArrayList<File>()));
                }
            }
        }

        // The primary external storage directory is always walked, even if getStoragePaths did not
        // list it.
        if (!hasSeenExternalDir) {
            directories.addAll(collectScanDirectories(appExternalDir, new ArrayList<File>()));
        }

        // One count per collected directory. With none collected no callback runs, so the
        // completion block below never executes.
        final AtomicInteger remaining = new AtomicInteger(directories.size());
        // Read once and shared by every scanFileOrDirectory call below, which then skips its own
        // lookup.
        final List<String> excludedFolders = App.getInstance().getMediaLoader().getExcludedPaths();

        for (File dir : directories) {
            MediaScanner.scanFileOrDirectory(dir, new ScanCallback() {
                @Override
                public void onComplete() {
                    int count = remaining.decrementAndGet();

                    // Only the last directory to finish runs this wrap-up, so pruning, reloading
                    // and the refresh event each happen once per scan.
                    if (count == 0) {
                        if (cleanMissing) {
                            List<PhotoAlbum> albumsWithPhotos = App.getInstance().getMediaLoader().getAlbums(true, true, true);

                            PhotoSorter.refreshAll(albumsWithPhotos);

                            // An album whose folder is gone leaves the database with its photos.
                            for (PhotoAlbum album : albumsWithPhotos) {
                                if (!new File(album.getPath()).exists()) {
                                    App.getInstance().getMediaLoader().deleteAlbum(album);
                                }
                            }

                        }

                        App.getInstance().reloadAlbums();

                        final long end = System.currentTimeMillis();
                        final double seconds = (end - start) / 1000.0;

                        AppLog.debug("MediaScanner", "scanWholeDevice done in %s seconds", seconds);

                        cancelScanNotification();

                        // The refresh event goes out only for scans started with an activity.
                        if (activity != null) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent.RefreshRequested());
                        }
                    }

                }
            }, excludedFolders, cleanMissing);
        }
    }

    private static void scanPath(String path, final ScanCallback callback, List<String> excludedFolders, boolean cleanMissing) {
        final File item = new File(path);

        scanFileOrDirectory(item, new ScanCallback() {
            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }, excludedFolders, cleanMissing);
    }


    /**
     * Brings the store in line with one path. A path matching an excluded folder is skipped; a
     * missing path, or an empty or unlistable directory, has its album deleted; an existing plain
     * file only completes. For a directory only direct children are examined: subdirectories are
     * not entered, media files are stored and a .nomedia file sets the album's flag. Every branch
     * invokes callback once when it is non-null.
     */
    public static void scanFileOrDirectory(final File file, final ScanCallback callback, List<String> excludedFolders, boolean cleanMissing) {
        List<String> paths = new ArrayList<>();

        if (excludedFolders == null) {
            excludedFolders = App.getInstance().getMediaLoader().getExcludedPaths();
        }

        for (String folder : excludedFolders) {
            // Whole-path, case-insensitive equality, not a prefix test: excluding /sdcard/DCIM
            // does not exclude /sdcard/DCIM/Camera.
            if (file.toString().equalsIgnoreCase(folder)) {
                AppLog.warn("MediaScanner", "Excluded folder!!!! %s", folder);

                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }

        }

        // A path that no longer exists is forgotten: its album, if any, leaves the database with
        // its photos. An empty or unlistable directory below gets the same treatment.
        if (!file.exists()) {
            PhotoAlbum album = new PhotoAlbum();
            album.setPath(file.toString());

            App.getInstance().getMediaLoader().deleteAlbum(album);

            if (callback != null) {
                callback.onComplete();
            }
        }
        else if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files == null || files.length == 0) {
                PhotoAlbum album = new PhotoAlbum();
                album.setPath(file.toString());

                App.getInstance().getMediaLoader().deleteAlbum(album);

                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }

            String folderPath = file.toString();
            // The text after the last slash becomes the album title, e.g.
            // "/storage/emulated/0/DCIM" gives "DCIM". A path with no slash is used whole, since
            // lastIndexOf returns -1.
            String displayName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());

            // Null when the folder has no stored album yet; a new one is created further down only
            // if media files are found.
            PhotoAlbum album = App.getInstance().getMediaLoader().getAlbumByPath(folderPath, true);

            boolean hasNomediaFile = false;

            for (File f : files) {
                String f_path = f.toString();
                boolean isMedia = false;

                if (!f.isDirectory()) {
                    isMedia = MediaFileKt.isMediaFile(f_path);

                    if (isMedia) {
                        Photo photo = new Photo();
                        photo.setPath(f_path);

                        // With cleanMissing, a file already in the album is taken out of the
                        // album's photo list and not rescanned. The list then ends up holding only
                        // photos not found on disk. Matching relies on Photo equality against an
                        // object carrying only the path.
                        if (album != null && cleanMissing) {
                            if (album.getPhotos().remove(photo)) {
                                continue;
                            }
                        }

                        paths.add(f.toString());

                    }
                    else  if (f.getName().equalsIgnoreCase(".nomedia")) {
                        hasNomediaFile = true;
                    }
                    else {
                        AppLog.warn("MediaScanner", "file at %s failed the media test", f_path);
                    }

                }
                else {
                    // Subdirectories are not scanned from here; scanWholeDevice reaches them as
                    // separate entries collected by collectScanDirectories.
                    AppLog.warn("MediaScanner", "%s is not valid media", f_path);

                }
            }

            // The stored nomedia flag is rewritten only when it differs from what the folder now
            // shows, so an unchanged folder causes no update call.
            if (album != null) {
                if (hasNomediaFile && !album.isNoMediaFolder()) {
                    album.setNoMediaFolder(true);

                    App.getInstance().getMediaLoader().updateAlbum(album);
                }
                else if (album.isNoMediaFolder() && !hasNomediaFile) {
                    album.setNoMediaFolder(false);

                    App.getInstance().getMediaLoader().updateAlbum(album);
                }
            }

            AppLog.debug("MediaScanner", "files %s to scan in %s directory", paths.size(), file.toString());


            // With cleanMissing, a folder whose media is all already stored yields no paths, so
            // nothing is saved and the callback completes at once.
            if (paths.size() > 0) {
                if (album == null) {
                    // A new album takes its title from the folder name and records whether the
                    // folder is hidden and holds a .nomedia file.
                    album = new PhotoAlbum();

                    album.setTitle(displayName);
                    album.setPath(folderPath);
                    album.setHiddenFolder(file.isHidden());
                    album.setNoMediaFolder(hasNomediaFile);

                    App.getInstance().getMediaLoader().addAlbum(album, false);
                }

                // Without cleanMissing the album is passed so storePhotos reuses its stored Photo
                // objects; otherwise its list holds only missing photos and every photo is built
                // fresh.
                storePhotos(paths, new ScanCallback() {
                    @Override
                    public void onComplete() {
                        if (callback != null) {
                            callback.onComplete();
                        }

                    }
                }, cleanMissing ? null : album);
            }
            else if (callback != null) {
                callback.onComplete();
            }

            // Photos still left in the album were not found on disk
            if (album != null && cleanMissing) {
                // Example: with stored photos a, b and c and files a, c and d on disk, a and c
                // were removed from the list above and d went to storePhotos, so b is deleted
                // here.
                for (Photo photo : album.getPhotos()) {
                    AppLog.warn("MediaScanner", "photo %s is unavailable!. Deleting it", photo);

                    App.getInstance().getMediaLoader().deletePhoto(photo);
                }
            }
        }
        else {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Matches a single directory name, not a path. "Android" is compared case-sensitively and
     * every other listed cache, thumbnail and temp name ignoring case, so ".Thumbnails" is ignored
     * but "android" is not.
     */
    private static boolean isIgnoredDirectory(String name) {
        boolean ignore = false;

        if (name.equals("Android") ||
                name.equalsIgnoreCase(".cache") ||
                name.equalsIgnoreCase(".thumb") ||
                name.equalsIgnoreCase(".thumbnails") ||
                name.equalsIgnoreCase(".thumbs") ||
                name.equalsIgnoreCase(".data") ||
                name.equalsIgnoreCase(".temp") ||
                name.equalsIgnoreCase("tmp") ||
                name.equalsIgnoreCase("tempdata") ||
                name.equalsIgnoreCase(".bak") ||
                name.equalsIgnoreCase(".packs") ||
                name.equalsIgnoreCase(".images") ||
                name.equalsIgnoreCase(".filter")) {
            ignore = true;

            AppLog.debug("MediaScanner", "ignoring directory:%s", name);
        }

        return ignore;
    }

    /**
     * Asks the system MediaScannerConnection to index one file; passing null for the MIME types
     * lets it infer the type from the file extension. The optional listener is called from the
     * scanner's completion callback after the result is logged.
     */
    public static void scanMediaFile(Context context, String filePath, final MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                AppLog.debug("MediaScanner", "MediaScannerConnection:onScanCompleted -- path: %s and uri: %s", path, uri);

                if (listener != null) {
                    listener.onScanCompleted(path, uri);
                }
            }
        });
    }

    /**
     * Builds one Photo per path, reads its metadata through ExifReader, and saves the whole list
     * with a single savePhotos call before invoking callback. When album is given, a stored Photo
     * equal to the path-only probe is taken from the album's list and used in place of the probe.
     */
    private static void storePhotos(List<String> paths, ScanCallback callback, PhotoAlbum album) {
        Photo photo;

        final AtomicInteger remaining = new AtomicInteger(paths.size());

        final List<Photo> photos = new ArrayList<>(remaining.get());

        for (String path : paths) {
            photo = new Photo();
            photo.setPath(path);

            // Reuse the stored photo of the album when there is one
            if (album != null) {
                int idx = album.getPhotos().indexOf(photo);

                if (idx != -1) {
                    photo = album.getPhotos().get(idx);
                }
            }

            ExifReader.readMetadata(photo);

            photos.add(photo);
        }

        App.getInstance().getMediaLoader().savePhotos(photos);

        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Adds one photo: reuses the stored Photo for the path or starts a new one, rereads its
     * metadata and saves it, then creates the parent album if the store has none. callback runs
     * before the PhotosLoaded event, which carries a one-element list holding this photo.
     */
    public static void addPhotoToLibrary(String photoPath, ScanCallback callback) {
        List<Photo> photos = new ArrayList<>();

        Photo photo = App.getInstance().getMediaLoader().getPhotoByPath(photoPath);

        if (photo == null) {
            photo = new Photo();
            photo.setPath(photoPath);
        }

        ExifReader.readMetadata(photo);

        App.getInstance().getMediaLoader().savePhoto(photo);

        // Create the parent album if it is not stored yet

        PhotoAlbum album = App.getInstance().getMediaLoader().getAlbumByPath(PureUtils.getParentPath(photoPath), false);

        if (album == null) {
            album = new PhotoAlbum();
            album.setPath(PureUtils.getParentPath(photoPath));
            album.setTitle(PureUtils.getFolderName(photoPath));

            App.getInstance().getMediaLoader().addAlbum(album, false);
        }

        if (callback != null) {
            callback.onComplete();
        }

        photos.add(photo);

        org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent.PhotosLoaded(photos));

    }

    /**
     * Flattens every metadata directory found by the metadata-extractor library into tag name to
     * description, kept in first-seen order. A name repeated in a later directory overwrites the
     * earlier value but keeps its original position. On ImageProcessingException or IOException
     * the map comes back empty, since only the initial read throws them.
     */
    public static Map<String, String> readExifTags(Photo photo) {
        Map<String,String> tags = new LinkedHashMap<String,String>();

        try {
            for (Directory directory : ImageMetadataReader.readMetadata(new File(photo.getPath())).getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    AppLog.debug("ExifData", tag.toString());
                    tags.put(tag.getTagName(), tag.getDescription());
                }
            }
        }
        catch (ImageProcessingException | IOException e) {
            AppLog.errorWithCause("MediaScanner", e, "getExifTags");
        }

        return tags;
    }

    /**
     * Fills photo from the image's EXIF data and file attributes. All reads happen before any
     * setter, so when ImageLength or ImageWidth is missing, parseInt(null) throws
     * NumberFormatException, an IllegalArgumentException, and photo is left untouched apart from
     * the logged error.
     */
    public static void readImageMetadata(String imganePath, Photo photo) {
        try {
            android.support.media.ExifInterface exifInterface = new android.support.media.ExifInterface(imganePath);

            Integer imageHeight = Integer.parseInt(exifInterface.getAttribute("ImageLength"));
            Integer imageWidth = Integer.parseInt(exifInterface.getAttribute("ImageWidth"));

            String latitude = exifInterface.getAttribute("GPSLatitude");
            String longitude = exifInterface.getAttribute("GPSLongitude");

            String latitudeRef = exifInterface.getAttribute("GPSLatitudeRef");
            String longitudeRef = exifInterface.getAttribute("GPSLongitudeRef");

            // Coordinates stay 0, 0 unless all four GPS tags are present.
            Double coordLat = 0d, coordLog = 0d;

            if (latitudeRef != null && longitudeRef != null) {
                if (longitude != null && latitude != null) {
                    // Any reference other than N is treated as south and negated, and any other
                    // than E as west; e.g. "40/1,26/1,46/1" with ref S gives about -40.4461.
                    if (latitudeRef.equalsIgnoreCase("N")) {
                        coordLat = parseGpsCoordinate(latitude);
                    } else {
                        coordLat = 0 - parseGpsCoordinate(latitude);
                    }

                    if (longitudeRef.equalsIgnoreCase("E")) {
                        coordLog = parseGpsCoordinate(longitude);
                    } else {
                        coordLog = 0 - parseGpsCoordinate(longitude);
                    }
                }
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(imganePath);

            String filetype = "";

            // filetype ends up null when the extension has no known MIME type.
            if (extension != null) {
                filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }

            File file = new File(imganePath);

            // length() is 0 for a missing file, and intValue keeps only the low 32 bits, so sizes
            // beyond Integer.MAX_VALUE bytes wrap around.
            Long fileSize = file.length();

            photo.setPath(imganePath);
            photo.setId("0");
            photo.setDate(new Date(file.lastModified()));

            photo.setLongitude(coordLog);
            photo.setLatitude(coordLat);
            photo.setHeight(imageHeight);
            photo.setWidth(imageWidth);

            photo.setSize(fileSize.intValue());
            photo.setContentType(filetype);
            photo.setAlbumName(PureUtils.getFolderName(imganePath));
            photo.setDisplayName(PureUtils.getFileName(imganePath));

        }
        catch (IOException | NullPointerException | IllegalArgumentException ex) {
            AppLog.error("MediaScanner", "error reading exif for image at %s", imganePath);
            AppLog.errorWithCause("MediaScanner", ex, "exception");

        }
    }

    // Converts an EXIF "deg,min,sec" rational triple to decimal degrees
    private static Double parseGpsCoordinate(String rational) {
        String[] ParseHelpers;
        Double Seconds = 0d, Minutes = 0d, Degrees = 0d;


        // Expects three comma-separated "numerator/denominator" parts; e.g. "40/1,26/1,4630/100"
        // gives 40 + 26/60 + 46.3/3600, about 40.44619. Fewer parts, or a part without a slash,
        // throws ArrayIndexOutOfBoundsException.
        String[] Parts = rational.split(",", 3);

        ParseHelpers = Parts[0].split("/", 2);
        Degrees = Double.valueOf(ParseHelpers[0]) / Double.valueOf(ParseHelpers[1]);

        ParseHelpers = Parts[1].split("/", 2);
        Minutes = Double.valueOf(ParseHelpers[0]) / Double.valueOf(ParseHelpers[1]);

        ParseHelpers = Parts[2].split("/", 2);
        Seconds = Double.valueOf(ParseHelpers[0]) / Double.valueOf(ParseHelpers[1]);

        return Degrees + (Minutes / 60) + (Seconds / 3600);
    }

    /**
     * Carries no result or error; it only signals that a scan step has finished.
     */
    public static interface ScanCallback {
        void onComplete();
    }
}
