package com.lanrovia.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Metadata;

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
            Metadata metadata = ImageMetadataReader.readMetadata(new File(photo.getPath()));

            readFileSize(metadata, photo);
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
    private static void readDateTaken(Metadata metadata, Photo photo) {
        // The first directory is consulted only when the preference is on. Otherwise, or when it
        // yields no date, the file's modified date is used. With no date at all, the photo
        // keeps its current one.
        Date date = null;
        if (AppPrefs.isUseDateCreated()) {
            com.drew.metadata.exif.ExifSubIFDDirectory dir = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class);
            if (dir != null) {
                date = dir.getDateOriginal(TimeZone.getDefault());
                if (date == null) {
                    date = dir.getDateDigitized(TimeZone.getDefault());
                }
            }
        }
        if (date == null) {
            com.drew.metadata.file.FileSystemDirectory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.file.FileSystemDirectory.class);
            if (directory != null) {
                date = directory.getDate(com.drew.metadata.file.FileSystemDirectory.TAG_FILE_MODIFIED_DATE, TimeZone.getDefault());
            }
        }
        if (date != null) {
            photo.setDate(date);
        }

    }

    /**
     * Reads the file size and stores it as the size of the photo.
     *
     * @param metadata The EXIF metadata
     */
    private static void readFileSize(Metadata metadata, Photo photo) {
        com.drew.metadata.file.FileSystemDirectory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.file.FileSystemDirectory.class);
        if (directory != null) {
            try {
                photo.setSize((int) directory.getLong(com.drew.metadata.file.FileSystemDirectory.TAG_FILE_SIZE));

            } catch (MetadataException me) {
                me.printStackTrace();
            }
        }
    }

    private static void readXmpTags(Metadata metadata, Photo photo) {
        com.drew.metadata.xmp.XmpDirectory xmpdir = metadata.getFirstDirectoryOfType(com.drew.metadata.xmp.XmpDirectory.class);

        if (xmpdir != null) {
            AppLog.debug(TAG, "XMP found");

            Map<String, String> props = xmpdir.getXmpProperties();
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
    private static void readLocation(Metadata metadata, Photo photo) {
        com.drew.metadata.exif.GpsDirectory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.GpsDirectory.class);
        // Location is left unchanged when either the directory or its value is absent.
        if (directory != null) {
            com.drew.lang.GeoLocation gl = directory.getGeoLocation();
            if (gl != null) {
                AppLog.debug(TAG, "location found %s", gl);
                photo.setLongitude(gl.getLongitude());
                photo.setLatitude(gl.getLatitude());
            } else {
                AppLog.debug(TAG, "no location available");
            }
        } else {
            AppLog.debug(TAG, "no gps info available");
        }
    }

    private static void readDimensions(Metadata metadata, Photo photo) throws MetadataException {
        com.drew.metadata.Directory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.png.PngDirectory.class);
        // Zero means "not found". Values are stored only when both end up non-zero; otherwise the
        // photo keeps its previous dimensions.
        int height = 0;
        int width = 0;
        if (directory != null) {
            height = directory.getInt(com.drew.metadata.png.PngDirectory.TAG_IMAGE_HEIGHT);
            width = directory.getInt(com.drew.metadata.png.PngDirectory.TAG_IMAGE_WIDTH);

        }
        // missing values are taken from a second directory
        if (width==0 ||height ==0) {
            directory = metadata.getFirstDirectoryOfType(com.drew.metadata.jpeg.JpegDirectory.class);
            if (directory != null) {
                if (height == 0)
                    height = directory.getInt(com.drew.metadata.jpeg.JpegDirectory.TAG_IMAGE_HEIGHT);
                if (width == 0)
                    width = directory.getInt(com.drew.metadata.jpeg.JpegDirectory.TAG_IMAGE_WIDTH);

            }


        }

        if (height != 0 && width != 0) {
            photo.setHeight(height);
            photo.setWidth(width);
        }

    }


}
