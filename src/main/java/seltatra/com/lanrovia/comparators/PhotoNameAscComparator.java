/*
 * compareNames is the one name rule shared by every comparator in this package; the descending
 * variants reuse it by swapping its arguments.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import seltatra.com.lanrovia.model.PhotoAlbum;

/**
 * Albums by title, A to Z ignoring case. An album without a title (path only) sorts first.
 */
public class PhotoNameAscComparator implements Comparator<PhotoAlbum> {
    @Override
    public int compare(PhotoAlbum a, PhotoAlbum b) {
        return PhotoNameAscComparator.compareNames(a.getTitle(), b.getTitle());
    }

    /**
     * Compares two names ignoring case, with null before any name.
     */
    static int compareNames(String a, String b) {
        if (a == null || b == null) {
            // Example: (null, "a") gives -1, ("a", null) gives 1 and (null, null) gives 0.
            // Non-null pairs reach compareToIgnoreCase, so "apple" and "Apple" compare equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareToIgnoreCase(b);
    }
}
