/*
 * Mirrors PhotoDateAscComparator: both keys compare b against a, so the newest dates come first
 * and titleless albums come last.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import seltatra.com.lanrovia.model.PhotoAlbum;

/**
 * Albums by their latest photo date, newest first. Equal dates go by title, Z to A.
 */
public class PhotoDateDescComparator implements Comparator<PhotoAlbum> {
    @Override
    public int compare(PhotoAlbum a, PhotoAlbum b) {
        int order = b.getLatestDate().compareTo(a.getLatestDate());
        return order != 0 ? order : PhotoNameAscComparator.compareNames(b.getTitle(), a.getTitle());
    }
}
