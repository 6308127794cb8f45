/*
 * Builds the photo library from the platform media store. queryImages makes a new album list,
 * turns each image row into a Photo and files it under an album with getOrAddAlbum, then has
 * queryVideos add the video rows to the same list. An album is identified by its bucket name,
 * compared ignoring case, together with its path. Images and videos from the same bucket and
 * folder therefore share one album.
 */
package com.lanrovia.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

public class MediaLoader {
    private static final String TAG = "g";


    /**
     * Searches the list linearly for an album whose title equals albumName ignoring case and whose
     * path equals path exactly. A match is returned after its hidden flag is overwritten with the
     * new value. Otherwise a new album is created and, when list is not null, appended to it. With
     * a null list the new album is returned but stored nowhere.
     */
    public static PhotoAlbum getOrAddAlbum(String albumName, String path, List<PhotoAlbum> list
            , boolean isHiddenFolder, boolean collisionCheck) {

        // With collisionCheck false, the given path, which the queries pass as the file path, is
        // first replaced by PureUtils.getParentPath of it before any matching.
        if (!collisionCheck)
            path = PureUtils.getParentPath(path);

        if (null != list && list.size() > 0) {
            for (PhotoAlbum album : list) {
                if (album.getTitle().equalsIgnoreCase(albumName) && album.getPath().equals(path)) {
                    album.setHiddenFolder(isHiddenFolder);
                    return album;
                }
            }
        }

        PhotoAlbum photoAlbum = new PhotoAlbum(albumName);
        photoAlbum.setPath(path);
        photoAlbum.setHiddenFolder(isHiddenFolder);
        if (list != null)
            list.add(photoAlbum);
        return photoAlbum;

    }


    /**
     * Appends the video rows to the caller's list and returns that same list; it never makes a new
     * one.
     */
    private static List<PhotoAlbum> queryVideos(Context context, List<PhotoAlbum> list) {

        String[] projection = {MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
        };

        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = context.getContentResolver().query(baseUri, projection, null, null, null);
        // No cursor means no media store to ask; the list stays as it is.
        if (cursor == null) return list;
        AppLog.info(TAG, " query count=%s", cursor.getCount());
        try {
            // An empty result makes moveToFirst false, so no albums or photos are added. Column
            // indexes are looked up once, before the row loop.
            if (cursor.moveToFirst()) {
                // getColumnIndex gives -1 for a missing column, while the OrThrow lookups below
                // throw IllegalArgumentException.
                int bucketColumn = cursor.getColumnIndex(
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int dateColumn = cursor.getColumnIndex(
                        MediaStore.Video.Media.DATE_TAKEN);
                int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
                int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int latitudeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
                int longitudeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                do {

                    String albumName = cursor.getString(bucketColumn);
                    Long dateTaken = cursor.getLong(dateColumn);
                    String id = cursor.getString(idColumn);
                    String path = cursor.getString(dataColumn);
                    int size = cursor.getInt(sizeColumn);
                    int width = cursor.getInt(widthColumn);
                    int height = cursor.getInt(heightColumn);
                    double latitude = cursor.getDouble(latitudeColumn);
                    double longitude = cursor.getDouble(longitudeColumn);
                    String name = cursor.getString(nameColumn);
                    String mime = cursor.getString(mimeColumn);
                    // Duration is the only field that videos read and images do not; it is stored
                    // on the Photo below.
                    int duration = cursor.getInt(durationColumn);

                    Photo photo = new Photo(dateTaken, path, albumName, id, latitude, longitude, name, mime);
                    photo.setSize(size);
                    photo.setHeight(height);
                    photo.setWidth(width);

                    photo.setDuration(duration);


                    // Passing false for collisionCheck reduces the file path before the lookup.
                    // Two videos in one folder therefore land in the same album, and that album is
                    // shared with the folder's images.
                    PhotoAlbum photoAlbum = getOrAddAlbum(albumName, path, list, false, false);
                    photoAlbum.getPhotos().add(photo);
                    AppLog.info(TAG, "photo is:%s", photo);

                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when a column lookup or row read throws.
            cursor.close();
        }

        return list;
    }

    /**
     * Returns a new list on every call, with images added first and videos appended after them.
     */
    public static List<PhotoAlbum> queryImages(Context context) {

        List<PhotoAlbum> list = new ArrayList<>();

        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,

        };

        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = context.getContentResolver().query(baseUri, projection, null, null, null);
        // Even without an image cursor, the video rows are still queried into the new list.
        if (cursor == null) return queryVideos(context, list);
        AppLog.info(TAG, " query count=%s", cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                int bucketColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dateColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.DATE_TAKEN);
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int latitudeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
                int longitudeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                do {

                    String albumName = cursor.getString(bucketColumn);
                    Long dateTaken = cursor.getLong(dateColumn);
                    String id = cursor.getString(idColumn);
                    String path = cursor.getString(dataColumn);
                    int size = cursor.getInt(sizeColumn);
                    int width = cursor.getInt(widthColumn);
                    int height = cursor.getInt(heightColumn);
                    double latitude = cursor.getDouble(latitudeColumn);
                    double longitude = cursor.getDouble(longitudeColumn);
                    String name = cursor.getString(nameColumn);
                    String mime = cursor.getString(mimeColumn);

                    Photo photo = new Photo(dateTaken, path, albumName, id, latitude, longitude, name, mime);
                    photo.setSize(size);
                    photo.setHeight(height);
                    photo.setWidth(width);

                    PhotoAlbum photoAlbum = null;
                    // An ArrayIndexOutOfBoundsException from the lookup or the add is logged, and
                    // the loop moves on to the next row.
                    try {
                        photoAlbum = getOrAddAlbum(albumName, path, list, false, false);
                        photoAlbum.getPhotos().add(photo);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        AppLog.errorWithCause(TAG, ex, "wtf");
                    }
                    AppLog.info(TAG, "photo is:%s", photo);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // The returned list is ignored because queryVideos adds to this same list in place.
        queryVideos(context, list);

        return list;
    }
}
