/*
 * Classifies file names as image, video or GIF by a case-insensitive match on the name's ending.
 * isMediaFile accepts a name that passes any one of the three checks. Each extension getter
 * ignores its argument and returns a new fixed array on every call.
 */
package com.lanrovia.utils;

import kotlin.text.StringsKt;

public final class MediaFileKt {


    /**
     * For example, "clip.MOV" fails the image check, then matches ".mov" ignoring case, so the
     * result is true.
     */
    public static final boolean isMediaFile(String fileName) {
        return isImageFile(fileName) || isVideoFile(fileName) || isGif(fileName);
    }

    public static final boolean isGif(String fileName) {
        return StringsKt.endsWith(fileName, ".gif", true);
    }

    public static final String[] getImageExtensions(String fileName) {

        return new String[]{".jpg", ".png", ".jpeg", ".bmp", ".webp"};
    }

    public static final String[] getVideoExtensions(String fileName) {

        return new String[]{".mp4", ".mkv", ".webm", ".avi", ".3gp", ".mov", ".m4v"};
    }

    /**
     * The labelled block exits early on the first match, and found is false only when the loop
     * finishes without one.
     */
    public static final boolean isVideoFile(String fileName) {

        boolean found;
        search:
        {
            String[] extensions = getVideoExtensions(fileName);
            int count = extensions.length;

            for (int index = 0; index < count; ++index) {
                String extension = extensions[index];
                if (StringsKt.endsWith(fileName, extension, true)) {
                    found = true;
                    break search;
                }
            }

            found = false;
        }

        return found;
    }

    /**
     * "photo.JPEG" matches ".jpeg" but not ".jpg", because its ending is "peg". A ".gif" name is
     * not listed here and is caught only by isGif.
     */
    public static final boolean isImageFile(String fileName) {

        boolean found;
        search:
        {
            String[] extensions = getImageExtensions(fileName);
            int count = extensions.length;

            for (int index = 0; index < count; ++index) {
                String extension = extensions[index];
                if (StringsKt.endsWith(fileName, extension, true)) {
                    found = true;
                    break search;
                }
            }

            found = false;
        }

        return found;
    }
}
