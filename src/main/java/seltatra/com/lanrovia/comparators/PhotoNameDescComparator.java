/*
 * Calls compareNames with b first, which reverses both the name order and the null rule, so
 * untitled albums sort last.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import seltatra.com.lanrovia.model.PhotoAlbum;

/**
 * Albums by title, Z to A ignoring case; the reverse of PhotoNameAscComparator.
 */
public class PhotoNameDescComparator implements Comparator<PhotoAlbum> {
    @Override
    public int compare(PhotoAlbum a, PhotoAlbum b) {
        return PhotoNameAscComparator.compareNames(b.getTitle(), a.getTitle());
    }
}
