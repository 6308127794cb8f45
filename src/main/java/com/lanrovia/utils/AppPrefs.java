/*
 * Reads and writes the app's settings through four SharedPreferences stores, all static. Global
 * settings live in the default store under keys taken mostly from string resources, each getter
 * supplying its own default. Per-album sort order, column count and tags use separate named files
 * keyed by the decimal string of the album path's hashCode. Some getters derive values instead of
 * returning them raw: a sort order falls back to the global group, a column count to the default
 * count, and theme and sensitivity strings map to styles and floats. Excluded storage folders go
 * back and forth between the App's folder set and one '~'-joined string.
 */
package com.lanrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.seltatra.lanrovia.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

public class AppPrefs
{
    /**
     * Global settings, path-to-URI entries and album covers all share this store. The static
     * fields are built when the class first loads, so App.getInstance() must already return the
     * application by then.
     */
    private static final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
    // Per-album values below are keyed by the hash of the album path
    private static final SharedPreferences columnPrefs = App.getInstance().getSharedPreferences("albums_column", Context.MODE_PRIVATE);
    private static final SharedPreferences sortPrefs = App.getInstance().getSharedPreferences("albums_sort", Context.MODE_PRIVATE);
    private static final SharedPreferences tagPrefs = App.getInstance().getSharedPreferences("albums_tags", Context.MODE_PRIVATE);

    public static void setAlbumTags(PhotoAlbum album, List<String> tags)
    {
        // A '|' is put before each tag, so [a, b] is stored as "|a|b". An empty list removes the
        // key rather than storing an empty string. A tag that contains '|' comes back split into
        // pieces.
        if (tags.size() > 0) {

            StringBuilder sb = new StringBuilder();
            for (String tag : tags) {
                sb.append("|").append(tag);
            }
            tagPrefs.edit().putString("" + album.getPath().hashCode(), sb.toString()).apply();
        } else {
            tagPrefs.edit().remove("" + album.getPath().hashCode()).apply();
        }
    }

    public static boolean getFlag(String name)
    {
        // A null or empty name returns false without reading the store.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return defaultPrefs.getBoolean(name, false);
    }

    public static void setFlag(String name, boolean flag)
    {
        defaultPrefs.edit().putBoolean(name, flag).apply();
    }

    public static Set<String> getAlbumTags(PhotoAlbum album)
    {
        Set<String> tagSet = new HashSet<>();
        String tags = tagPrefs.getString("" + album.getPath().hashCode(), "");
        if (!TextUtils.isEmpty(tags)) {
            // Splitting "|a|b" yields ["", "a", "b"], and removing "" leaves {a, b}. Duplicate
            // tags collapse in the set, and an album with no entry gets an empty set.
            String[] tagArray = tags.split("\\|");
            tagSet = new HashSet<>(Arrays.asList(tagArray));
            tagSet.remove("");
        }
        return tagSet;
    }

    public static String getAlbumViewMode()
    {
        return defaultPrefs.getString(App.getInstance().getString(R.string.default_view_album_list), "Grid");
    }

    public static void setAlbumViewMode(String viewMode)
    {
        defaultPrefs.edit().putString(App.getInstance().getString(R.string.default_view_album_list), viewMode).apply();
    }

    /**
     * Of the boolean getters here, only hide-toolbar-on-scroll and use-aspect-ratio default to
     * true; the rest default to false.
     */
    public static boolean isHideToolbarOnScroll()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_hide_toolbar_on_scroll), true);
    }

    public static boolean isUseDateCreated()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_use_date_created), false);
    }

    public static boolean isAddTagsMedia()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_add_tags_media), false);
    }

    public static boolean isAutoHideInfoBar()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_auto_hide_info_bar), false);
    }

    public static boolean isUseParallax()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_use_parallax), false);
    }

    public static boolean isUseAspectRatio()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_use_aspect_ratio), true);
    }

    public static boolean isDownsizeFullMedia()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_downsize_full_media), false);
    }

    public static boolean isShowHiddenDirectories()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_show_hidden_directories), false);
    }

    public static boolean isShowHiddenAlbums()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_show_hidden_albums), false);
    }

    public static boolean isUseItemSpacing()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_use_item_spacing), false);
    }

    public static boolean isLoopVideo()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_loop_video), false);
    }

    public static boolean isDontUseSampling()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_dont_use_sampling), false);
    }

    // Paths are stored without their trailing slash
    public static void setPathUri(String path, Uri uri)
    {
        // Cutting one trailing slash lets "/x/y/" and "/x/y" share a key, and the same is done on
        // read. The path must be non-empty because its last character is read. The path itself is
        // the key in the default store.
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        defaultPrefs.edit().putString(path, uri.toString()).apply();
    }

    public static Uri getPathUri(String path)
    {
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        String pathUri = defaultPrefs.getString(path, "");
        // A missing entry reads as "", and that returns null instead of an empty parsed Uri.
        if (TextUtils.isEmpty(pathUri)) {
            return null;
        }
        return Uri.parse(pathUri);
    }

    public static void setAlbumSort(PhotoAlbum album, int order)
    {
        // The order is stored as a plain int, and getAlbumSort turns it back into a SortOrder
        // through PhotoSorter.orderFromIndex.
        sortPrefs.edit().putInt("" + album.getPath().hashCode(), order).apply();
    }

    public static PhotoSorter.SortOrder getAlbumSort(PhotoAlbum album)
    {
        // An album with no stored sort falls back to the ordinal of the global album group, so it
        // follows whatever setAlbumGroup last saved.
        return PhotoSorter.orderFromIndex(sortPrefs.getInt("" + album.getPath().hashCode(), getAlbumGroup().ordinal()));
    }

    public static void setAlbumColumns(PhotoAlbum album, int columns)
    {
        columnPrefs.edit().putInt("" + album.getPath().hashCode(), columns).apply();
    }

    public static int getAlbumColumns(PhotoAlbum album)
    {
        // The fallback is getDefaultAlbumColumns, which itself defaults to 3, so an album nobody
        // has changed shows 3 columns.
        return columnPrefs.getInt("" + album.getPath().hashCode(), getDefaultAlbumColumns());
    }

    public static void setAlbumGroup(PhotoSorter.SortOrder order)
    {
        // Group orders are saved by ordinal, so reordering the SortOrder constants would change
        // what the saved values mean.
        defaultPrefs.edit().putInt(App.getInstance().getString(R.string.pref_sort_group_album), order.ordinal()).apply();
    }

    public static PhotoSorter.SortOrder getAlbumGroup()
    {
        int order = defaultPrefs.getInt(App.getInstance().getString(R.string.pref_sort_group_album), 0);
        // The stored int indexes SortOrder.values() directly, so it must be a valid ordinal. When
        // nothing is stored, 0 selects the first constant.
        return PhotoSorter.SortOrder.values()[order];
    }

    public static void setAlbumListGroup(PhotoSorter.SortOrder order)
    {
        defaultPrefs.edit().putInt(App.getInstance().getString(R.string.pref_sort_group_album_list), order.ordinal()).apply();
    }

    public static PhotoSorter.SortOrder getAlbumListGroup()
    {
        int order = defaultPrefs.getInt(App.getInstance().getString(R.string.pref_sort_group_album_list), 0);
        return PhotoSorter.SortOrder.values()[order];
    }

    public static void setTagListGroup(PhotoSorter.SortOrder order)
    {
        defaultPrefs.edit().putInt(App.getInstance().getString(R.string.pref_sort_group_tag_list), order.ordinal()).apply();
    }

    public static PhotoSorter.SortOrder getTagListGroup()
    {
        int order = defaultPrefs.getInt(App.getInstance().getString(R.string.pref_sort_group_tag_list), 0);
        return PhotoSorter.SortOrder.values()[order];
    }

    public static void setNestedListGroup(PhotoSorter.SortOrder order)
    {
        // This key and the nested-list columns key are literal strings rather than string
        // resources.
        defaultPrefs.edit().putInt("pref_sort_group_nested_list", order.ordinal()).apply();
    }

    public static PhotoSorter.SortOrder getNestedListGroup()
    {
        int order = defaultPrefs.getInt("pref_sort_group_nested_list", 0);
        return PhotoSorter.SortOrder.values()[order];
    }

    public static void setTagListColumns(int columns)
    {
        defaultPrefs.edit().putInt(App.getInstance().getString(R.string.pref_columns_tag_list), columns).apply();
    }

    public static int getTagListColumns()
    {
        return defaultPrefs.getInt(App.getInstance().getString(R.string.pref_columns_tag_list), 2);
    }

    public static void setNestedListColumns(int columns)
    {
        defaultPrefs.edit().putInt("pref_columns_nested_list", columns).apply();
    }

    public static void setAlbumListColumns(int columns)
    {
        defaultPrefs.edit().putInt(App.getInstance().getString(R.string.pref_columns_album_list), columns).apply();
    }

    public static int getAlbumListColumns()
    {
        return defaultPrefs.getInt(App.getInstance().getString(R.string.pref_columns_album_list), 2);
    }

    public static void setDefaultAlbumColumns(int columns)
    {
        defaultPrefs.edit().putInt(App.getInstance().getString(R.string.pref_columns_album), columns).apply();
    }

    public static int getDefaultAlbumColumns()
    {
        return defaultPrefs.getInt(App.getInstance().getString(R.string.pref_columns_album), 3);
    }

    public static String getTheme()
    {
        return defaultPrefs.getString(App.getInstance().getString(R.string.pref_theme), App.getInstance().getString(R.string.theme_white_blue));
    }

    public static float getPullDownSensitivity()
    {
        String sensitivity = defaultPrefs.getString(App.getInstance().getString(R.string.pref_pull_down), App.getInstance().getString(R.string.medium_sensitivity));

        // A value equal, ignoring case, to the medium label gives 0.08; medium is also the
        // default. High gives 0.2, low gives 0.05, and any other string falls through to 0.0001.
        if (sensitivity.equalsIgnoreCase(App.getInstance().getString(R.string.medium_sensitivity))) {
            return 0.08f;
        } else if (sensitivity.equalsIgnoreCase(App.getInstance().getString(R.string.high_sensitivity))) {
            return 0.2f;
        } else if (sensitivity.equalsIgnoreCase(App.getInstance().getString(R.string.low_sensitivity))) {
            return 0.05f;
        }

        return 0.0001f;
    }

    public static int getThemeResId()
    {
        String theme = getTheme();
        // The theme string is compared with the three theme labels, ignoring case. An unknown
        // value falls back to white-blue, which is also the default theme.
        if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_white_blue))) {
            return R.style.BaseTheme_WhiteBlue;
        } else if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_white_green))) {
            return R.style.BaseTheme_WhiteGreen;
        } else if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_black))) {
            return R.style.BaseTheme_BlackWhite;
        }
        return R.style.BaseTheme_WhiteBlue;
    }

    public static int getAlbumThemeResId()
    {
        String theme = getTheme();
        // Same mapping as getThemeResId, but it returns the Album variant of each style.
        if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_white_blue))) {
            return R.style.BaseTheme_WhiteBlue_Album;
        } else if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_white_green))) {
            return R.style.BaseTheme_WhiteGreen_Album;
        } else if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_black))) {
            return R.style.BaseTheme_BlackWhite_Album;
        }
        return R.style.BaseTheme_WhiteBlue_Album;
    }

    public static int getFullScreenThemeResId()
    {
        String theme = getTheme();
        // Same mapping again, returning the FullScreen variant of each style.
        if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_white_blue))) {
            return R.style.BaseTheme_WhiteBlue_FullScreenTheme;
        } else if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_white_green))) {
            return R.style.BaseTheme_WhiteGreen_FullScreenTheme;
        } else if (theme.equalsIgnoreCase(App.getInstance().getString(R.string.theme_black))) {
            return R.style.BaseTheme_BlackWhite_FullScreenTheme;
        }
        return R.style.BaseTheme_WhiteBlue_FullScreenTheme;
    }

    public static void saveStorageLocations()
    {
        Set<String> excludedFolders = App.getInstance().getExcludedFolders();
        // With no excluded folders the method returns without writing, so an earlier saved list
        // stays in place.
        if (excludedFolders.size() == 0) {
            return;
        }

        // Joined with '~', dropping the trailing separator
        StringBuilder sb = new StringBuilder();
        for (String excludedFolder : excludedFolders) {
            sb.append(excludedFolder).append("~");
        }
        // For {"/a", "/b"} the builder holds "/a~/b~" before this line and "/a~/b" after it. The
        // order follows the set's iteration order.
        sb.replace(sb.length() - 1, sb.length(), "");

        defaultPrefs.edit().putString(App.getInstance().getString(R.string.pref_storage_locations), sb.toString()).apply();
    }

    public static void loadStorageLocations()
    {
        // Entries are added to the set returned by getExcludedFolders. Nothing is cleared first,
        // and a folder already in the set is not added twice.
        Set<String> excludedFolders = App.getInstance().getExcludedFolders();

        String exclude = defaultPrefs.getString(App.getInstance().getString(R.string.pref_storage_locations), "");
        String defaultPath = Environment.getExternalStorageDirectory().toString();

        if (!TextUtils.isEmpty(exclude)) {

            // Empty pieces, such as the one between "~~", are skipped. Any entry that contains the
            // external storage root path as a substring is left out.
            String[] exclusions = exclude.split("~");
            for (String excludedFolder : exclusions) {
                if (TextUtils.isEmpty(excludedFolder)) {
                    continue;
                }

                if (!excludedFolder.contains(defaultPath)) {
                    excludedFolders.add(excludedFolder);
                }
            }
        }
    }

    public static boolean isUseFingerprint()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_use_fingerprint), false);
    }

    public static void setShowHiddenAlbums(boolean showHidden)
    {
        defaultPrefs.edit().putBoolean(App.getInstance().getString(R.string.pref_show_hidden_albums), showHidden).apply();
    }

    public static void setShowHiddenDirectories(boolean showHidden)
    {
        defaultPrefs.edit().putBoolean(App.getInstance().getString(R.string.pref_show_hidden_directories), showHidden).apply();
    }

    public static void clearHiddenOnExit()
    {
        boolean clearHidden = defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_clear_hidden_on_exit), false);

        // Both show-hidden flags are reset only when clear-on-exit is on; otherwise they carry
        // over to the next launch.
        if (clearHidden) {
            defaultPrefs.edit().putBoolean(App.getInstance().getString(R.string.pref_show_hidden_albums), false).apply();
            defaultPrefs.edit().putBoolean(App.getInstance().getString(R.string.pref_show_hidden_directories), false).apply();
        }
    }

    public static void saveCurrentVersionCode()
    {
        // Writes the same fixed code every time. Until this runs once, getCurrentVersionCode
        // returns -1.
        defaultPrefs.edit().putInt("current_version_code", 29).apply();
    }

    public static int getCurrentVersionCode()
    {
        return defaultPrefs.getInt("current_version_code", -1);
    }

    public static boolean isRunScanAtLaunch()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_run_scan_at_launch), false);
    }

    public static boolean isPullToRefreshDisabled()
    {
        return defaultPrefs.getBoolean(App.getInstance().getString(R.string.pref_disable_pull_down_to_refresh), false);
    }

    public static void setAlbumCover(PhotoAlbum album, Photo photo)
    {
        // The cover path goes into the default store under the album-path hash string, not into
        // the three per-album files.
        defaultPrefs.edit().putString("" + album.getPath().hashCode(), photo.getPath()).apply();
    }

    /**
     * Returns null when no cover is stored. Otherwise the photo is looked up by path through the
     * media loader.
     */
    public static Photo getAlbumCover(PhotoAlbum album)
    {
        String path = defaultPrefs.getString("" + album.getPath().hashCode(), "");
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return App.getInstance().getMediaLoader().getPhotoByPath(path);
    }

    public static int getAddTagSort()
    {
        // Read with a literal key, giving 0 when nothing is stored.
        return defaultPrefs.getInt("addTagSort", 0);
    }
}
