package com.lanrovia.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.drew.imaging.c_2;
import com.drew.metadata.MetadataException;
import com.drew.metadata.e_2;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import seltatra.com.lanrovia.model.Photo;

/**
 * Util methods for loading the metadata of images, using the
 * metadata-extractor library.
 */
public class ExifReader {
    private static final String TAG = "d";

    /**
     * Loads the metadata from the specified image file, including
     * the size, date taken, XMP tags, GPS location and dimensions.
     *
     * @param photo The image file
     */
    public static void readMetadata(Photo photo) {
        // All steps share one try block. If a reader throws, the later readers and the id, album,
        // name and content type assignments are skipped. The scanner fallback then runs only for a
        // photo that is not complete.
        try {
            e_2 metadata = c_2.a(new File(photo.getPath()));

            readOrientation(metadata, photo);
            readDateTaken(metadata, photo);
            readXmpTags(metadata, photo);
            readLocation(metadata, photo);
            readDimensions(metadata,photo);

            // Every photo read here gets the id "0".
            photo.setId("0");
            photo.setAlbumName(PureUtils.getFolderName(photo.getPath()));
            photo.setDisplayName(PureUtils.getFileName(photo.getPath()));
            String extension = MimeTypeMap.getFileExtensionFromUrl(photo.getPath());
            // The type stays empty when no extension is found. An extension with no known mapping
            // can leave the content type null.
            String type = "";
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
            photo.setContentType(type);
            AppLog.debug(TAG, "photo is %s", photo);

        } catch (Exception e) {
            AppLog.errorWithCause(TAG, e, "readExifMetadata");
            if(!photo.isComplete()) {
                MediaScanner.readImageMetadata(photo.getPath(), photo);
            }
        }
    }

    /**
     * Reads the date and time that the photo was taken and stores it
     * on the photo, falling back to a date from another directory.
     *
     * @param metadata The EXIF metadata
     */
    private static void readDateTaken(e_2 metadata, Photo photo) {
        // The first directory is consulted only when the preference is on. Otherwise, or when it
        // yields no date, tag 3 of the second directory is used. With no date at all, the photo
        // keeps its current one.
        Date date = null;
        if (AppPrefs.isUseDateCreated()) {
            com.drew.metadata.e.k dir = metadata.b(com.drew.metadata.e.k.class);
            if (dir != null) {
                date = dir.a(TimeZone.getDefault());
                if (date == null) {
                    date = dir.b(TimeZone.getDefault());
                }
            }
        }
        if (date == null) {
            com.drew.metadata.f.b_2 directory = metadata.b(com.drew.metadata.f.b_2.class);
            if (directory != null) {
                date = directory.a(3, TimeZone.getDefault());
            }
        }
        if (date != null) {
            photo.setDate(date);
        }

    }

    /**
     * Reads the value of tag 2 and stores it as the size of the photo.
     *
     * @param metadata The EXIF metadata
     */
    private static void readOrientation(e_2 metadata, Photo photo) {
        com.drew.metadata.f.b_2 directory = metadata.b(com.drew.metadata.f.b_2.class);
        if (directory != null) {
            try {
                photo.setSize((int) directory.k(2));

            } catch (MetadataException me) {
                me.printStackTrace();
            }
        }
    }

    private static void readXmpTags(e_2 metadata, Photo photo) {
        com.drew.metadata.v.b_2 xmpdir = metadata.b(com.drew.metadata.v.b_2.class);

        if (xmpdir != null) {
            AppLog.debug(TAG, "XMP found");

            Map<String, String> props = xmpdir.f();
            // The favorite value is only logged and is never stored on the photo.
            String favorite = props.get("pure:favorite");
            if (!TextUtils.isEmpty(favorite)) {
                AppLog.debug(TAG, "favorite property found: %s", favorite);

            }
            String tmp = props.get("dc:subject");
            if (tmp != null) {
                AppLog.debug(TAG, "subjects found");
                // Indexed subjects are read only when the plain "dc:subject" key exists. They
                // start at 1 and stop at the first missing or empty entry, so a gap hides every
                // later tag.
                int i = 1;
                boolean result = true;
                do {
                    String tag = props.get(String.format(Locale.US, "dc:subject[%d]", i++));
                    if (!TextUtils.isEmpty(tag)) {
                        AppLog.debug(TAG, "tag found:%s", tag);
                        photo.addTag(tag);
                    } else {
                        result = false;
                    }

                } while (result);

            } else {
                AppLog.debug(TAG, "subjects null");
            }
        } else {
            AppLog.debug(TAG, "XMP not found");
        }
    }


    /**
     * Reads the EXIF GPS tags containing the latitude and longitude
     * of the image.
     *
     * @param metadata The EXIF metadata
     */
    private static void readLocation(e_2 metadata, Photo photo) {
        com.drew.metadata.e.p directory = metadata.b(com.drew.metadata.e.p.class);
        // Location is left unchanged when either the directory or its value is absent.
        if (directory != null) {
            com.drew.lang.g gl = directory.f();
            if (gl != null) {
                AppLog.debug(TAG, "location found %s", gl);
                photo.setLongitude(gl.b());
                photo.setLatitude(gl.a());
            } else {
                AppLog.debug(TAG, "no location available");
            }
        } else {
            AppLog.debug(TAG, "no gps info available");
        }
    }

    private static void readDimensions(e_2 metadata, Photo photo) throws MetadataException {
        com.drew.metadata.b_2 directory = metadata.b(com.drew.metadata.r.c.class);
        // Zero means "not found". Values are stored only when both end up non-zero; otherwise the
        // photo keeps its previous dimensions.
        int width = 0;
        int height = 0;
        if (directory != null) {
            width = directory.b(2);
            height = directory.b(1);

        }
        // missing values are taken from a second directory
        if (width==0 ||height ==0) {
            directory = metadata.b(com.drew.metadata.m.i.class);
            if (directory != null) {
                if (width == 0)
                    width = directory.b(1);
                if (height == 0)
                    height = directory.b(3);

            }


        }

        if (height != 0 && width != 0) {
            photo.setHeight(width);
            photo.setWidth(height);
        }

    }


}
