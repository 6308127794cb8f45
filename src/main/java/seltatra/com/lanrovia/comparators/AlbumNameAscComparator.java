/*
 * Sorts grid items with the shared compareNames helper on their photos' display names, so nameless
 * photos come first; getPhoto() must not be null.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import com.lanrovia.album.ImageItem;

/**
 * Grid items by the file name of their photo, A to Z ignoring case.
 */
public class AlbumNameAscComparator implements Comparator<ImageItem> {
    @Override
    public int compare(ImageItem a, ImageItem b) {
        return PhotoNameAscComparator.compareNames(a.getPhoto().getDisplayName(), b.getPhoto().getDisplayName());
    }
}
