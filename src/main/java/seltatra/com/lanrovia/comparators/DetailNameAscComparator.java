/*
 * Compares two Photo objects with the shared compareNames helper, so their order and null handling
 * match the album comparators.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import seltatra.com.lanrovia.model.Photo;

/**
 * Photos of one album by file name, A to Z ignoring case. A photo without a name sorts first.
 */
public class DetailNameAscComparator implements Comparator<Photo> {
    @Override
    public int compare(Photo a, Photo b) {
        return PhotoNameAscComparator.compareNames(a.getDisplayName(), b.getDisplayName());
    }
}
