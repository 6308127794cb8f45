/*
 * Reverses DetailNameAscComparator by swapping the arguments to compareNames, which also moves
 * nameless photos to the end.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import seltatra.com.lanrovia.model.Photo;

/**
 * Photos of one album by file name, Z to A ignoring case.
 */
public class DetailNameDescComparator implements Comparator<Photo> {
    @Override
    public int compare(Photo a, Photo b) {
        return PhotoNameAscComparator.compareNames(b.getDisplayName(), a.getDisplayName());
    }
}
