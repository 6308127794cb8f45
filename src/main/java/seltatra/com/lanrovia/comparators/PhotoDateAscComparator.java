/*
 * Compares albums on two keys: the latest date first, then the title through compareNames when the
 * dates tie.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import seltatra.com.lanrovia.model.PhotoAlbum;

/**
 * Albums by their latest photo date, oldest first. Equal dates go by title, A to Z.
 */
public class PhotoDateAscComparator implements Comparator<PhotoAlbum> {
    @Override
    public int compare(PhotoAlbum a, PhotoAlbum b) {
        // Both albums need a latest date, because calling compareTo on a null one throws.
        int order = a.getLatestDate().compareTo(b.getLatestDate());
        return order != 0 ? order : PhotoNameAscComparator.compareNames(a.getTitle(), b.getTitle());
    }
}
