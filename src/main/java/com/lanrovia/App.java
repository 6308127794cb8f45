/*
 * Sets up crash reporting, background media watching, default preferences and storage exclusions
 * at startup, then holds gallery state for the whole process, reached through getInstance.
 * reloadAlbums reads albums from the database helper and sorts them. It then rebuilds the
 * tag-grouped display list through groupAlbums and recomputes the favorites album, so both reflect
 * whatever albums holds at that moment. albumCounts is filled only by groupAlbums and read by
 * getAlbumCount. Fonts and the database helper are created on first use and cached; reset drops
 * two of the fonts, empties the album list and forgets the scan task.
 */
package com.lanrovia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.ajalt.reprint.core.Reprint;
import com.squareup.leakcanary.LeakCanary;
import com.seltatra.lanrovia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.fabric.sdk.android.Fabric;
import com.lanrovia.database.GalleryDbHelper;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.FolderObserverService;
import seltatra.com.lanrovia.services.MediaJobService;
import seltatra.com.lanrovia.services.MediaScanTask;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.StorageUtils;

public class App extends Application
{
    /**
     * Assigned in onCreate only after the LeakCanary analyzer check, so getInstance returns null
     * in the analyzer process.
     */
    private static App instance;
    private GalleryDbHelper mediaLoader;
    /**
     * Replaced wholesale by reloadAlbums; getAlbums hands out this same list object, which is why
     * reset's clear empties it for every caller holding the reference.
     */
    private List<PhotoAlbum> albums = new ArrayList<>();
    /**
     * Cached result of groupAlbums, returned unchanged by unforced calls while it has entries.
     */
    private List<PhotoAlbum> displayAlbums = new ArrayList<>();

    /**
     * Photo count per tag-album title, rebuilt on each actual run of groupAlbums.
     */
    private Map<String, Integer> albumCounts = new HashMap<>();

    public static App getInstance(){
        return instance;
    }

    /**
     * One fifth of the shorter screen side in pixels, computed by updateGridSize.
     */
    private float gridSize;

    private SimpleDateFormat dateFormat;

    private Typeface regularFont;
    private Typeface mediumFont;
    private Typeface italicFont;

    private PhotoAlbum favoritesAlbum;
    private PhotoAlbum selectedAlbum;

    private MediaScanTask scanTask;

    private boolean imagePicker;
    private boolean needsRefresh;

    private GroupMode groupMode = GroupMode.MEDIA_TYPE;
    /**
     * Starts with every label in MediaType.labels; resetToDefaults refills it in place.
     */
    private Set<String> mediaTypes = new HashSet<>(Arrays.asList(MediaType.labels));
    /**
     * onCreate fills this with extra storage roots only when it is still empty after
     * AppPrefs.loadStorageLocations.
     */
    private Set<String> excludedFolders = new HashSet<>();

    private boolean placeholder = false;
    private boolean enabled = false;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installs secondary dex files before onCreate, so classes outside the main dex can load
        // on platforms without native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        AppLog.debug("Pure Gallery", "------APP INIT------");
        // The LeakCanary heap-analysis process skips all further setup, although crash reporting
        // was already started above.
        if(LeakCanary.isInAnalyzerProcess(this))
            return;

        instance = this;
        MediaScanner.createNotificationChannel();

        Reprint.initialize(this);

        mediaLoader = new GalleryDbHelper(this);

        this.dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

        // Android O limits background services, so there the work is scheduled as a job; older
        // versions start the folder observer directly and cancel any job left scheduled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            MediaJobService.scheduleJob(getApplicationContext());
        } else {
            startService(new Intent(this, FolderObserverService.class));
            MediaJobService.cancelJob(getApplicationContext());
        }

        updateGridSize();

        if (!getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE)
                .getBoolean("_has_set_default_values", false))
        {
            // With readAgain true, setDefaultValues applies the defaults whatever its own flag
            // says, so the flag check above is what keeps this to the runs before that flag is
            // set.
            PreferenceManager.setDefaultValues(this, R.xml.display_prefs, true);
        }

        AppPrefs.loadStorageLocations();

        // Storage roots other than the primary external storage
        if(excludedFolders.size() == 0){
            for (String path: StorageUtils.getStoragePaths(this))
            {
                // A root is excluded only if its path does not contain the primary external
                // storage path, so the primary root stays included and the result is saved at
                // once.
                if(!path.contains(Environment.getExternalStorageDirectory().toString()))
                    excludedFolders.add(path);
            }
            AppPrefs.saveStorageLocations();
        }
    }

    public GroupMode getGroupMode()
    {
        return groupMode;
    }

    public void setGroupMode(GroupMode groupMode)
    {
        this.groupMode = groupMode;
    }

    public Set<String> getMediaTypes()
    {
        return mediaTypes;
    }

    public void setMediaTypes(Set<String> mediaTypes)
    {
        this.mediaTypes = mediaTypes;
    }

    /**
     * Clears and refills the current set in place, so a set earlier passed to setMediaTypes is
     * itself overwritten.
     */
    public void resetToDefaults()
    {
        groupMode = GroupMode.MEDIA_TYPE;
        mediaTypes.clear();
        mediaTypes.addAll(Arrays.asList(MediaType.labels));
    }

    public boolean isObserving()
    {
        // True only while a scan task is set and it reports that it is scanning.
        return getScanTask() != null && getScanTask().isScanning();
    }

    public boolean isNeedsRefresh()
    {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh)
    {
        this.needsRefresh = needsRefresh;
    }

    public MediaScanTask getScanTask()
    {
        return scanTask;
    }

    public void setScanTask(MediaScanTask scanTask)
    {
        this.scanTask = scanTask;
    }

    public boolean isImagePicker()
    {
        return imagePicker;
    }

    public void setImagePicker(boolean imagePicker)
    {
        this.imagePicker = imagePicker;
        // An analytics event is logged each time picker mode is turned on, not when it is turned
        // off.
        if(imagePicker)
            Answers.getInstance().logCustom(new CustomEvent("Image Picker"));
    }

    /**
     * Loaded from assets on the first call and cached; reset clears this and the medium font, but
     * not the italic font.
     */
    public Typeface getRegularFont()
    {
        if(regularFont == null)
            regularFont = Typeface.createFromAsset(getAssets(),  "BrandonText-Regular.otf");
        return regularFont;
    }

    public Typeface getMediumFont()
    {
        if(mediumFont == null)
            mediumFont = Typeface.createFromAsset(getAssets(),  "BrandonText-Medium.otf");
        return mediumFont;
    }

    public Typeface getItalicFont()
    {
        if(italicFont == null)
            italicFont = Typeface.createFromAsset(getAssets(),  "BrandonText-RegularItalic.otf");
        return italicFont;
    }

    public GalleryDbHelper getMediaLoader()
    {
        // Recreated when null, as it is when onCreate returned early in the analyzer process.
        if(mediaLoader == null)
            mediaLoader = new GalleryDbHelper(this);
        return mediaLoader;
    }

    public float getGridSize()
    {
        return gridSize;
    }

    public boolean isTablet()
    {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public int dpToPx(int dp)
    {
        // Rounds dp times density, for example 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * (getResources().getDisplayMetrics().density));
    }

    public void reloadAlbums()
    {
        // The two hidden-content preferences are read on each reload; the display albums and
        // favorites are then rebuilt from the fresh list.
        albums = mediaLoader.getAlbums(true, AppPrefs.isShowHiddenDirectories(), AppPrefs.isShowHiddenAlbums());
        PhotoSorter.refreshAll(albums);

        displayAlbums = groupAlbums(true);

        getFavoritesAlbum(true);
    }

    // Builds one album per tag out of the photos of all albums
    public List<PhotoAlbum> groupAlbums(boolean force)
    {
        // An empty cached list always leads to a rebuild, even when force is false.
        if(!force && !displayAlbums.isEmpty()) return displayAlbums;

        albumCounts.clear();
        List<PhotoAlbum> outputAlbums = new ArrayList<>();
        // Works on a snapshot of albums and a copy of each album, so the source albums and their
        // tag maps are only read.
        for (PhotoAlbum album : new ArrayList<>(albums))
        {
            album = album.copy();
            for (String key : album.getPhotosByTag().keySet())
            {
                // A probe album per tag; contains and equals decide whether that tag already has
                // an entry. For example, two albums tagged "beach" with 3 and 2 photos merge into
                // one album of 5 photos, and duplicate photos are not removed.
                PhotoAlbum tagAlbum = new PhotoAlbum();
                tagAlbum.setTitle(key);
                tagAlbum.setPath(key);
                tagAlbum.setVisible(false);
                if (!outputAlbums.contains(tagAlbum))
                {
                    outputAlbums.add(tagAlbum);
                    tagAlbum.getPhotos().addAll(album.getPhotosByTag().get(key));
                }
                else
                {
                    for (PhotoAlbum ta : outputAlbums)
                    {
                        if (ta.equals(tagAlbum))
                            ta.getPhotos().addAll(album.getPhotosByTag().get(key));
                    }
                }
            }
        }

        for (PhotoAlbum album : outputAlbums)
        {
            // Each merged album is refreshed before its size is recorded, so the count is taken
            // from the refreshed photo list.
            album.refresh(true);
            albumCounts.put(album.getTitle(), album.getPhotos().size());
        }

        PhotoSorter.sortPhotosByNameAsc(outputAlbums);
        displayAlbums = outputAlbums;
        return displayAlbums;
    }

    public Integer getAlbumCount(String key)
    {
        // Titles unknown to the last groupAlbums run yield -1.
        if(albumCounts.get(key) == null) return -1;
        return albumCounts.get(key);
    }

    public PhotoAlbum getFavoritesAlbum(boolean force)
    {
        // Each forced rebuild creates a new album, so references to an earlier favorites album
        // keep their old photo list.
        if(!force && favoritesAlbum != null) return favoritesAlbum;

        favoritesAlbum = new PhotoAlbum("Favorites");

        List<Photo> photos = new ArrayList<>();

        for (PhotoAlbum album : albums)
            for (Photo photo : album.getPhotos())
                if (photo.isFavorite())
                    photos.add(photo);

        favoritesAlbum.setPath("Favorites");
        favoritesAlbum.setPhotos(photos);

        return favoritesAlbum;
    }

    public List<PhotoAlbum> getAlbums()
    {
        return albums;
    }

    public void updateGridSize()
    {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // The integer division happens before conversion to float; a 1082x1920 screen gives 1082 /
        // 5 = 216.
        if(screenWidth < screenHeight)
            gridSize = screenWidth / 5;
        else
            gridSize = screenHeight / 5;
    }

    public int getScreenHeight()
    {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int getScreenWidth()
    {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public void reset()
    {
        regularFont = null;
        mediumFont = null;
        // Only the raw album list is emptied; displayAlbums and favoritesAlbum keep their contents
        // until the next reload.
        getInstance().getAlbums().clear();
        AppPrefs.clearHiddenOnExit();
        scanTask = null;
    }

    public Set<String> getExcludedFolders()
    {
        return excludedFolders;
    }

    public void addExcludedFolder(String excludedFolder){
        excludedFolders.add(excludedFolder);
    }

    /**
     * Returns the first excluded entry found anywhere in path as a substring, or an empty string
     * if none matches; when several match, HashSet order decides which one is returned.
     */
    public String findExcludedFolder(String path){
        for(String excluded: excludedFolders){
            if(path.contains(excluded))
                return excluded;
        }
        return "";
    }

    public PhotoAlbum getSelectedAlbum()
    {
        return selectedAlbum;
    }

    public void setSelectedAlbum(PhotoAlbum selectedAlbum)
    {
        this.selectedAlbum = selectedAlbum;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public enum GroupMode { TAG, LOCATION, MEDIA_TYPE, TAG_EXCLUSIVE }

    public void onMediaEvent(BaseFragment fragment){
    }
}
