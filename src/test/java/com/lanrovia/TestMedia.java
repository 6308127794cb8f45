/*
 * Static helpers that put real files under the emulated external DCIM folder. Each file goes into
 * DCIM/<album>, and the folder is created first, so a later scan of storage finds the files
 * grouped by album. image draws a two-colour bitmap and encodes it with ImageIO. exif stamps a
 * date and an optional position into a JPEG that already exists. video writes a short stub under a
 * video name.
 */
package com.lanrovia;

import android.Manifest;
import android.os.Environment;
import android.support.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Places real media files in the device's external storage, as a user's camera would. */
public final class TestMedia {

    /**
     * Cannot be instantiated; every member is static.
     */
    private TestMedia() {
    }

    /** Grants the storage permission, as the user does on the permission screen. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The public DCIM directory that every helper here writes under, looked up again on each call.
     */
    public static File dcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /** An image of the given size and format ("jpg", "png" or "gif") in DCIM/album. */
    public static File image(String album, String name, int width, int height) throws IOException {
        File folder = new File(dcim(), album);
        folder.mkdirs();
        File file = new File(folder, name);
        // Left half red, right half blue. With width 5, width / 2 is 2, so columns 0 and 1 are red
        // and columns 2 to 4 are blue.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < width / 2 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        // The format is the text after the last dot, lowered: "a.JPEG" gives "jpeg" and then
        // "jpg". ImageIO.write returns false when no writer handles that format, and this becomes
        // the IOException below.
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase().replace("jpeg", "jpg");
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("no writer for " + format);
        }
        return file;
    }

    /** Writes the EXIF date taken and, when lat/lon are not null, the GPS position into a JPEG. */
    public static void exif(File jpeg, String dateTime, Double latitude, Double longitude) throws IOException {
        // Parses the existing file, so jpeg must already be a JPEG on disk, such as one made by
        // image. saveAttributes writes every change back in one step at the end.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        if (latitude != null && longitude != null) {
            exif.setLatLong(latitude, longitude);
        }
        exif.saveAttributes();
    }

    /** A file with a video's name and a few bytes of content in DCIM/album. */
    public static File video(String album, String name) throws IOException {
        File folder = new File(dcim(), album);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A few fixed bytes, not a playable clip; callers rely only on its name, folder and
            // timestamps.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        return file;
    }
}
