/*
 * Persists a gallery's albums, photos, tag names and excluded paths in a local SQLite database and
 * converts rows to and from PhotoAlbum and Photo objects. Table columns come from the AlbumColumn
 * and MediaColumn enums, and reads index each SELECT * cursor by a constant's ordinal, so the
 * enums must keep the order the tables were created with. Many writes look a row up by path first
 * and then insert, update or delete it, and the batch methods share one transaction across a list.
 * Loading albums with photos fills each album from the photos table through albumPath, then drops
 * and deletes albums left empty. Many methods log and swallow database errors and return empty
 * lists, null or false; some, such as getTags and updateTags, let them propagate.
 */
package com.lanrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.support.media.ExifInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.ExifReader;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PhotoSorter;

/**
 * Keeps one SQLite file, "LanroVia" at version 1, with four tables: albums, tags, excluded and
 * photos. Boolean flags are stored as the text "true" or "false", so every query compares them as
 * strings.
 */
public class GalleryDbHelper extends SQLiteOpenHelper {
    /**
     * Log tag for the AppLog calls here; addTag's parameter has the same name, so that method
     * writes this.tag.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Opens the database at once, so the file and, on first run, its tables from onCreate exist
     * before any other method is called.
     */
    public GalleryDbHelper(Context context) {
        super(context, "LanroVia", null, 1);
        AppLog.debug(tag, "constructor");
        getWritableDatabase();
    }

    /**
     * Locks on this helper while delegating to the base class; getReadableDatabase is not
     * overridden and gets no such lock.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        AppLog.debug(tag, "dbhelper oncreate");
        // construct album table.
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE albums (");
        AlbumColumn[] values = AlbumColumn.values();
        // i counts the columns so the last one, at index stop, is closed with ")" instead of a
        // comma; for columns a, b and c of type X the text reads "CREATE TABLE albums (a X, b X, c
        // X)".
        int i = 0;
        int stop = values.length - 1;
        for (AlbumColumn ac : values) {
            query.append(ac.name());
            query.append(" ");
            query.append(ac.getColumnType());
            query.append((i == stop) ? ")" : ", ");
            i++;
        }
        database.execSQL(query.toString());
        // tags and excluded folders tables
        database.execSQL("CREATE TABLE tags ( tagname TEXT)");
        database.execSQL("CREATE TABLE excluded ( filePath TEXT)");
        // photos table
        query = new StringBuilder();
        // Built the same way from MediaColumn; photoFromCursor depends on this column order
        // matching the MediaColumn ordinals.
        query.append("CREATE TABLE photos (");
        i = 0;
        stop = MediaColumn.values().length - 1;
        for (MediaColumn pc : MediaColumn.values()) {
            query.append(pc.name());
            query.append(" ");
            query.append(pc.getColumnType());
            query.append((i == stop) ? ")" : ", ");
            i++;
        }
        database.execSQL(query.toString());
    }

    /**
     * Does nothing, so an existing database keeps the tables onCreate first made; changing either
     * enum does not alter them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns every stored excluded path in the order the query yields; on any failure the error
     * is logged and the paths read so far are returned.
     */
    public List<String> getExcludedPaths() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String sql = "SELECT * FROM excluded";
        try (Cursor cursor = database.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "getExcludedFolders");
        }
        return list;
    }

    /**
     * Deletes every row equal to filePath; a path not present changes nothing, and errors are only
     * logged.
     */
    public void removeExcludedPath(String filePath) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            String whereClause = "filePath=?";
            String[] whereArgs = {filePath};
            database.delete("excluded", whereClause, whereArgs);
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "removeExcludedFromList");
        }
    }

    /**
     * Inserts filePath only when no identical row exists, so each path is stored once; the cursor
     * is closed before the insert.
     */
    public void addExcludedPath(String filePath) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            String sql = "SELECT * FROM excluded WHERE filePath=?";
            try(Cursor cursor = database.rawQuery(sql, new String[]{filePath})) {
                if (cursor.moveToFirst()) return;
            }
            ContentValues values = new ContentValues();
            values.put("filePath", filePath);
            database.insert("excluded", null, values);
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "addPathToExcluded");
        }
    }

    /**
     * True when at least one album row has hiddenFolder or nomediaFolder stored as "true"; the
     * comparison is exact text, so "TRUE" does not match. Errors are printed and give false.
     */
    public boolean hasHiddenAlbums() {
        SQLiteDatabase database = getReadableDatabase();
        String sql = "SELECT * FROM albums WHERE " + AlbumColumn.hiddenFolder.name()
                + "=? OR " + AlbumColumn.nomediaFolder.name() + "=?";
        try(Cursor cursor = database.rawQuery(sql, new String[]{"true", "true"})) {
            if (cursor.moveToFirst()) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Filters on the stored text "false": with showHidden and showNoMedia both false the query is
     * "WHERE hiddenFolder=? AND nomediaFolder=?" with {"false", "false"}, and with both true there
     * is no WHERE and no arguments. With load set, each album gets its photos, the list goes to
     * PhotoSorter.refreshAll, and empty albums are removed.
     */
    public List<PhotoAlbum> getAlbums(boolean load, boolean showHidden, boolean showNoMedia) {
        SQLiteDatabase database = getReadableDatabase();
        List<PhotoAlbum> albums = new ArrayList<>();
        List<String> whereArgs = new ArrayList<>();
        String sql = "SELECT * FROM albums";
        if(!showHidden) {
            whereArgs.add("false");
            sql = "SELECT * FROM albums WHERE " + AlbumColumn.hiddenFolder.name()+"=?";
            if(!showNoMedia) {
                whereArgs.add("false");
                sql+=" AND "+AlbumColumn.nomediaFolder.name()+"=?";
            }
        } else if(!showNoMedia) {
            whereArgs.add("false");
            sql = "SELECT * FROM albums WHERE " + AlbumColumn.nomediaFolder.name()+"=?";
        }

        // rawQuery takes null when there are no arguments; otherwise the list is copied into an
        // array of the same length.
        String[] argsArray = new String[whereArgs.size()];
        if (whereArgs.size() > 0) {
            for (int i = 0; i < whereArgs.size(); i++) {
                argsArray[i] = whereArgs.get(i);
            }
        } else {
            argsArray = null;
        }

        try(Cursor cursor = database.rawQuery(sql, argsArray)) {
            if (cursor.moveToFirst()) {
                do {
                    PhotoAlbum album = new PhotoAlbum();
                    // Columns are read by enum ordinal, matching the CREATE TABLE order from
                    // onCreate; the pinned flag is kept in the coverPath column.
                    album.setPath(cursor.getString(AlbumColumn.path.ordinal()));
                    album.setCount(cursor.getInt(AlbumColumn.mediaCount.ordinal()));
                    album.setTitle(cursor.getString(AlbumColumn.title.ordinal()));
                    album.setHiddenFolder("true".equalsIgnoreCase(cursor.getString(AlbumColumn.hiddenFolder.ordinal())));
                    album.setNoMediaFolder("true".equalsIgnoreCase(cursor.getString(AlbumColumn.nomediaFolder.ordinal())));
                    album.setSortIndex(cursor.getInt(AlbumColumn.sortOption.ordinal()));
                    album.setPinned("true".equals(cursor.getString(AlbumColumn.coverPath.ordinal())));
                    // Skips an album equal, by PhotoAlbum's equals, to one already read.
                    if (!albums.contains(album)) {
                        albums.add(album);
                    }
                } while (cursor.moveToNext());
            }
        }
        if(load) {
            for (PhotoAlbum album : albums) {
                album.setPhotos(getPhotosInAlbum(album.getPath()));
            }
            PhotoSorter.refreshAll(albums);
            // Runs after sorting and also deletes the empty albums' rows, so a loading read can
            // change the database.
            removeEmptyAlbums(albums);
        }

        return albums;
    }

    /**
     * Finds the first album with no photos, takes it out of the list and deletes it with its photo
     * rows, then scans again from the start by recursion; the depth grows by one for each empty
     * album.
     */
    private void removeEmptyAlbums(List<PhotoAlbum> albums) {
        for (PhotoAlbum a : albums) {
            if (a.getPhotos().size() == 0) {
                AppLog.warn(tag, "removing album since its empty %s", a);
                albums.remove(a);
                deleteAlbum(a);
                // we need to re init
                removeEmptyAlbums(albums);
                // Leaving at once keeps this loop's iterator from stepping over the changed list,
                // which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Matches on the albumPath column, which insertPhoto fills from getFolderPath(), not from
     * getPath().
     */
    public List<Photo> getPhotosInAlbum(String path) {
        // Only SQLiteException is caught; it is logged and the photos read so far are returned.
        SQLiteDatabase database = getReadableDatabase();
        List<Photo> photos = new ArrayList<>();
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.albumPath.name() + " = ?";
        try(Cursor cursor = database.rawQuery(sql, new String[]{path})){
            if (cursor.moveToFirst()) {
                do {
                    photos.add(photoFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "getPhotos");
        }
        return photos;
    }

    /**
     * Inserts a row for the album's path only when none exists and leaves an existing row as it
     * is; sortOption is not written here. The album's photos are saved afterwards whether or not
     * the row was new. The title must not be null.
     */
    public void addAlbum(PhotoAlbum album, boolean addPictures) {
        SQLiteDatabase db = getWritableDatabase();
        AppLog.debug(tag, "adding album:%s", album);
        // auto make camera pinned
        if(album.getTitle().equalsIgnoreCase("camera")) album.setPinned(true);
        String sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{album.getPath()})) {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(AlbumColumn.path.name(), album.getPath());
                values.put(AlbumColumn.mediaCount.name(), album.getCount());
                values.put(AlbumColumn.hiddenFolder.name(), album.isHiddenFolder() ? "true" : "false");
                values.put(AlbumColumn.nomediaFolder.name(), album.isNoMediaFolder() ? "true" : "false");
                values.put(AlbumColumn.title.name(), album.getTitle());
                values.put(AlbumColumn.coverPath.name(), album.isPinned() ? "true" : "false");
                db.insert("albums", null, values);
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "addAlbum");
        }
        // savePhotos runs its own transaction and reads metadata for incomplete photos.
        savePhotos(album.getPhotos());
    }

    /**
     * Stores an album rebuilt from the media store: its row is inserted when absent, and its
     * photos are saved when savePictures is set.
     */
    public void refreshAlbum(PhotoAlbum album, boolean savePictures) {
        addAlbum(album, savePictures);
    }

    /**
     * Writes the album's title, hidden, nomedia and pinned flags, sort option and count to the row
     * with its path. Nothing is written when no row has that path.
     */
    public void updateAlbum(PhotoAlbum album) {
        // All six columns are rewritten at once, so every field of the passed album must hold its
        // current value; path serves only as the key.
        ContentValues values = new ContentValues();
        values.put(AlbumColumn.title.name(), album.getTitle());
        values.put(AlbumColumn.hiddenFolder.name(), album.isHiddenFolder() ? "true" : "false");
        values.put(AlbumColumn.nomediaFolder.name(), album.isNoMediaFolder() ? "true" : "false");
        values.put(AlbumColumn.coverPath.name(), album.isPinned() ? "true" : "false");
        values.put(AlbumColumn.sortOption.name(), album.getSortIndex());
        values.put(AlbumColumn.mediaCount.name(), album.getCount());
        try {
            // Only SQLiteException is caught and logged.
            getWritableDatabase().update("albums", values, AlbumColumn.path.name() + "=?", new String[]{album.getPath()});
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "updateAlbum");
        }
    }

    /**
     * Deletes the album's photo rows, found through albumPath, in one transaction, then the album
     * row; when no album row has this path only the photos are removed.
     */
    public void deleteAlbum(PhotoAlbum album) {
        AppLog.debug(tag, "deleteAlbum %s", album);
        SQLiteDatabase db = getWritableDatabase();
        deletePhotos(getPhotosInAlbum(album.getPath()));
        String sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{album.getPath()})) {
            if (cursor.moveToFirst()) {
                String whereClause = AlbumColumn.path.name() + "=?";
                String[] whereArgs = {album.getPath()};
                db.delete("albums", whereClause, whereArgs);
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "deleteAlbum");
        }
    }

    /**
     * Every delete runs in one transaction, marked successful after the loop; each photo is
     * matched by path.
     */
    public void deletePhotos(List<Photo> photos) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (Photo p : photos) {
            deletePhoto(db, p);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Checks for the path and then deletes every row with it; a SQLiteException is logged, and a
     * batch goes on with the next photo.
     */
    private void deletePhoto(SQLiteDatabase db, Photo p) {
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.path.name() + "=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{p.getPath()})) {
            if (cursor.moveToFirst()) {
                String whereClause = MediaColumn.path.name() + "=?";
                String[] whereArgs = {p.getPath()};
                db.delete("photos", whereClause, whereArgs);
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "deletePhoto");
        }
    }

    /**
     * Single-photo form with no transaction of its own.
     */
    public void deletePhoto(Photo p) {
        deletePhoto(getWritableDatabase(), p);
    }

    /**
     * Writes each photo's tag string inside one transaction, marked successful once the loop ends.
     */
    public void updateTagsBatch(List<Photo> tagged) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (Photo p : tagged) {
            updateTags(p, db);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void updateTags(Photo aPic) {
        updateTags(aPic, getWritableDatabase());
    }

    /**
     * Sets only the tags column to getTagString() for rows with the photo's path; a photo with no
     * row is skipped, and database errors are not caught here.
     */
    public void updateTags(Photo aPic, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(MediaColumn.tags.name(), aPic.getTagString());
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.path.name() + "=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{aPic.getPath()})) {
            if (cursor.moveToFirst()) {
                db.update("photos", values, MediaColumn.path.name() + "=?", new String[]{aPic.getPath()});
            }
        }
    }

    public void savePhotos(List<Photo> photos) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The finally always ends the transaction; if an exception escapes before
        // setTransactionSuccessful, every write of this call is rolled back.
        try {
            for (Photo photo : photos) {
                // Incomplete photos get their metadata from MediaScanner, reading the file at
                // their path, before they are stored.
                if (!photo.isComplete()) {
                    AppLog.warn(tag, "photo doesn't have essentials. Should read EXIF!");
                    MediaScanner.readImageMetadata(photo.getPath(), photo);
                }
                insertPhoto(db, photo);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores one photo without a transaction, using ExifReader rather than MediaScanner to fill an
     * incomplete photo.
     */
    public void savePhoto(Photo photo) {
        if (!photo.isComplete()) {
            AppLog.warn(tag, "photo doesn't have essentials. Should read EXIF!");
            ExifReader.readMetadata(photo);
        }
        insertPhoto(getWritableDatabase(), photo);
    }

    /**
     * Builds every column value, then updates the row with this path or inserts one when none
     * exists, so each path stays a single row; only SQLiteException is caught.
     */
    private void insertPhoto(SQLiteDatabase db, Photo photo) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaColumn.path.name(), photo.getPath());
            // The date is stored as its epoch milliseconds in text, which photoFromCursor parses
            // back in any time zone.
            values.put(MediaColumn.date.name(), String.valueOf(photo.getDate().getTime()));
            values.put(MediaColumn.albumTitle.name(), photo.getAlbumName());
            values.put(MediaColumn.id.name(), photo.getId());
            values.put(MediaColumn.height.name(), photo.getHeight());
            values.put(MediaColumn.width.name(), photo.getWidth());
            values.put(MediaColumn.size.name(), photo.getSize());
            values.put(MediaColumn.latitude.name(), photo.getLatitude());
            values.put(MediaColumn.longitude.name(), photo.getLongitude());
            values.put(MediaColumn.mimeType.name(), photo.getContentType());
            values.put(MediaColumn.title.name(), photo.getDisplayName());
            values.put(MediaColumn.duration.name(), photo.getDuration());
            values.put(MediaColumn.location.name(), photo.getSource());
            values.put(MediaColumn.albumPath.name(), photo.getFolderPath());
            values.put(MediaColumn.favorite.name(), photo.isFavorite() ? "true" : "false");
            // Tags are put only when the photo has some, so an update keeps stored tags instead of
            // clearing them.
            if (photo.hasTags()) values.put(MediaColumn.tags.name(), photo.getTagString());
            // A photo whose EXIF orientation can't be read, e.g. a PNG or a video, is stored with
            // its dimensions as they are.
            applyExifOrientation(photo, values);

            // AlbumColumn.path.name() is "path", the same key as MediaColumn.path, so this puts
            // the same path value again.
            values.put(AlbumColumn.path.name(), photo.getPath());

            String sql = "SELECT * FROM photos WHERE " + MediaColumn.path.name() + "=?";
            try (Cursor cursor = db.rawQuery(sql, new String[]{photo.getPath()})) {
                if (cursor.moveToFirst()) {
                    AppLog.debug(tag, "updating photo: %s", photo);
                    db.update("photos", values, MediaColumn.path.name()+"=?", new String[]{photo.getPath()});
                } else {
                    AppLog.debug(tag, "adding photo: %s", photo);
                    db.insert("photos", null, values);
                }
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "insertPhoto");
        }
    }

    private boolean applyExifOrientation(Photo photo, ContentValues values) {
        /* Swaps the dimensions of rotated images; returns false when the EXIF data can't be read */
        AppLog.debug(tag, "updateExifRotation");
        try {
            ExifInterface exifReader = new ExifInterface(photo.getPath());
            // getAttribute yields null when the tag is absent, and parseInt then throws
            // NumberFormatException, which the catch below handles.
            int orientation = Integer.parseInt(exifReader.getAttribute("Orientation"));
            // apply orientation if needed
            if (orientation == 6 || orientation == 8) {
                int height = photo.getHeight(), width = photo.getWidth();
                // switch around for correct aspect ratio in cache
                photo.setHeight(width);
                photo.setWidth(height);
                values.put(MediaColumn.height.name(), photo.getHeight());
                values.put(MediaColumn.width.name(), photo.getWidth());
            }
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "error reading exif for image at %s", photo.getPath());
            // insertPhoto ignores this result, so the photo is still stored with its dimensions
            // unchanged.
            return false;
        }
        return true;
    }

    /**
     * Ignores "untagged" in any case and skips a name already stored; the lookup compares exact
     * text, so "Cats" and "cats" are kept as two tags.
     */
    public void addTag(String tag) {
        AppLog.debug(this.tag, "adding tag %s to db", tag);
        if (tag.equalsIgnoreCase("untagged")) return;
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        String sql = "SELECT * FROM tags WHERE tagname=?";
        try (Cursor cursor = database.rawQuery(sql, new String[]{tag})) {
            if (cursor.moveToFirst()) return;
        }
        values.put("tagname", tag);
        database.insert("tags", null, values);
    }

    /**
     * Deletes every row with exactly this name; errors are not caught.
     */
    public void removeTag(String name) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "tagname=?";
        String[] whereArgs = {name};
        database.delete("tags", whereClause, whereArgs);
    }

    /**
     * Sorted with String.compareTo, which orders by character code, so capitals come first: "Zoo"
     * precedes "apple".
     */
    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String sql = "SELECT * from tags";
        try (Cursor cursor = database.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                do {
                    tags.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        return tags;
    }

    public PhotoAlbum getAlbumByPath(String path, boolean loadPhotos) {
        String sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        SQLiteDatabase database = getWritableDatabase();
        try {
            try (Cursor cursor = database.rawQuery(sql, new String[]{path})) {
                if (cursor.moveToFirst()) {
                    // Title, path, count and the hidden, nomedia, pinned and sort values are read
                    // as in getAlbums. Returns null when no row matches or the query fails.
                    PhotoAlbum pAlbum = new PhotoAlbum();
                    pAlbum.setTitle(cursor.getString(AlbumColumn.title.ordinal()));
                    pAlbum.setPath(path);
                    pAlbum.setCount(cursor.getInt(AlbumColumn.mediaCount.ordinal()));
                    pAlbum.setHiddenFolder("true".equalsIgnoreCase(cursor.getString(AlbumColumn.hiddenFolder.ordinal())));
                    pAlbum.setNoMediaFolder("true".equalsIgnoreCase(cursor.getString(AlbumColumn.nomediaFolder.ordinal())));
                    pAlbum.setSortIndex(cursor.getInt(AlbumColumn.sortOption.ordinal()));
                    pAlbum.setPinned("true".equals(cursor.getString(AlbumColumn.coverPath.ordinal())));
                    // Photos are loaded only on request, through the same albumPath lookup as
                    // getPhotosInAlbum.
                    if (loadPhotos) pAlbum.setPhotos(getPhotosInAlbum(path));
                    AppLog.debug(tag, "album found with title: %s and path: %s", pAlbum.getTitle(), path);
                    return pAlbum;
                }
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "SQLiteException");
        }
        return null;
    }

    /**
     * Returns null when no row has the path; with several rows, the loop keeps the last one read.
     */
    public Photo getPhotoByPath(String path) {
        Photo pic = null;
        SQLiteDatabase database = getReadableDatabase();
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.path.name() + "=?";
        try (Cursor cursor = database.rawQuery(sql, new String[]{path})) {
            if (cursor.moveToFirst()) {
                do {
                    pic = photoFromCursor(cursor);
                } while (cursor.moveToNext());
            }
        }
        return pic;
    }

    /**
     * Maps one photos row to a Photo by MediaColumn ordinal; the cursor must be positioned on a
     * row of SELECT * from photos.
     */
    private Photo photoFromCursor(Cursor cursor) {
        Photo photo = new Photo();
        // NumberFormatException is a subclass of IllegalArgumentException, which is why this catch
        // handles it; a null text fails the same way.
        try {
            // If the stored text can't be parsed, the NumberFormatException is logged and the
            // photo keeps no date.
            photo.setDate(new Date(Long.parseLong(cursor.getString(MediaColumn.date.ordinal()))));
        } catch (IllegalArgumentException e) {
            AppLog.errorWithCause(tag, e, "getPhotoFromCursor");
        }
        photo.setPath(cursor.getString(MediaColumn.path.ordinal()));
        photo.setAlbumName(cursor.getString(MediaColumn.albumTitle.ordinal()));
        photo.setId(cursor.getString(MediaColumn.id.ordinal()));
        photo.setHeight(cursor.getInt(MediaColumn.height.ordinal()));
        photo.setWidth(cursor.getInt(MediaColumn.width.ordinal()));
        photo.setSize(cursor.getInt(MediaColumn.size.ordinal()));
        photo.setDuration(cursor.getInt(MediaColumn.duration.ordinal()));
        photo.setLatitude(cursor.getDouble(MediaColumn.latitude.ordinal()));
        photo.setLongitude(cursor.getDouble(MediaColumn.longitude.ordinal()));
        photo.setContentType(cursor.getString(MediaColumn.mimeType.ordinal()));
        photo.setDisplayName(cursor.getString(MediaColumn.title.ordinal()));
        // The tags column is null for photos saved without tags, since insertPhoto omits it then.
        photo.addTagString(cursor.getString(MediaColumn.tags.ordinal()));
        photo.setSource(cursor.getString(MediaColumn.location.ordinal()));
        // Compared exactly with "true", the text insertPhoto and updateFavorite write.
        photo.setFavorite(cursor.getString(MediaColumn.favorite.ordinal()).equals("true"));
        return photo;
    }

    /**
     * Writes the photo's source into the location column of the row with its path; errors are
     * logged. updateMissingLocations is its caller.
     */
    private void updateLocation(Photo photo) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MediaColumn.location.name(), photo.getSource());
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.path.name() + "=?";
        try (Cursor cursor = database.rawQuery(sql, new String[]{photo.getPath()})) {
            if (cursor.moveToFirst()) {
                database.update("photos", values, MediaColumn.path.name() + "=?", new String[]{photo.getPath()});
            }
        } catch (Exception e) {
            AppLog.error(tag, "updateLocation", e);
        }
    }

    /**
     * Writes only the favorite flag as "true" or "false"; a photo without a row is skipped and
     * errors are not caught.
     */
    public void updateFavorite(Photo photo) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MediaColumn.favorite.name(), photo.isFavorite() ? "true" : "false");
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.path.name() + "=?";
        try (Cursor cursor = database.rawQuery(sql, new String[]{photo.getPath()})) {
            if (cursor.moveToFirst()) {
                database.update("photos", values, MediaColumn.path.name() + "=?", new String[]{photo.getPath()});
            }
        }
    }

    /**
     * For each photo with a nonzero longitude whose source reads "unknown" in any case, asks the
     * Geocoder for one address and stores its locality, or its sub-admin area when the locality is
     * null. Each lookup blocks the calling thread and each result is written on its own; an
     * IOException skips only that photo.
     */
    public void updateMissingLocations() {
        List<Photo> photos = getPhotosWithLocation();
        Geocoder gcd = new Geocoder(App.getInstance().getApplicationContext(), Locale.getDefault());
        // lets update missing location info!
        for (Photo photo : photos) {
            if (photo.getSource().equalsIgnoreCase("unknown")) {
                try {
                    List<Address> list = gcd.getFromLocation(photo.getLatitude(), photo.getLongitude(), 1);
                    if (list.size() > 0) {
                        AppLog.debug(tag, list.get(0).getLocality());
                        String source = list.get(0).getLocality();
                        if (source == null) source = list.get(0).getSubAdminArea();
                        photo.setSource(source);
                        updateLocation(photo);
                    }
                } catch (IOException e) {
                    AppLog.errorWithCause(tag, e, "updateLocationInfo");
                }
            }
        }
    }

    /**
     * Selects by longitude alone: a photo at latitude 51.5, longitude 0 is left out, while one at
     * latitude 0, longitude 10 is kept.
     */
    public List<Photo> getPhotosWithLocation() {
        List<Photo> picList = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String sql = "SELECT * FROM photos WHERE " + MediaColumn.longitude.name() + " != 0";
        try (Cursor cursor = database.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                do {
                    picList.add(photoFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        }
        AppLog.debug(tag, "getPicturesWithLocation: size %s", picList.size());
        return picList;
    }

    /**
     * Writes only the nomediaFolder flag, from isNoMediaFolder(), to the album's row. A missing
     * row returns early; a SQLiteException in that check is logged and the second lookup still
     * runs.
     */
    public void setUserHidden(PhotoAlbum album) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        // album exists?
        try {
            try (Cursor cursor = db.rawQuery(sql, new String[]{album.getPath()})) {
                if (cursor == null || !cursor.moveToFirst()) {
                    AppLog.debug(tag, "no album found with name:%s", album.getTitle());
                    return;
                }
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "updateUserHiddenAlbum");
        }
        sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{album.getPath()})) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(AlbumColumn.nomediaFolder.name(), album.isNoMediaFolder() ? "true" : "false");
                db.update("albums", values, AlbumColumn.path.name() + "=?", new String[]{album.getPath()});
            } else AppLog.debug(tag, "no album found!!!");
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "updateUserHiddenAlbum");
        }
    }

    /**
     * Same two-step lookup as setUserHidden, but writes the pinned flag into coverPath.
     */
    public void setPinned(PhotoAlbum album) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        // album exists?
        try {
            try (Cursor cursor = db.rawQuery(sql, new String[]{album.getPath()})) {
                if (cursor == null || !cursor.moveToFirst()) {
                    AppLog.debug(tag, "no album found with name:%s", album.getTitle());
                    return;
                }
            }
        } catch (SQLiteException e) {
            AppLog.errorWithCause(tag, e, "updatePinnedAlbum");
        }
        sql = "SELECT * FROM albums WHERE " + AlbumColumn.path.name() + "=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{album.getPath()})) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(AlbumColumn.coverPath.name(), album.isPinned() ? "true" : "false");
                db.update("albums", values, AlbumColumn.path.name() + "=?", new String[]{album.getPath()});
            } else AppLog.debug(tag, "no album found!!!");
        } catch (Exception e) {
            AppLog.errorWithCause(tag, e, "updatePinnedAlbum");
        }
    }


}
