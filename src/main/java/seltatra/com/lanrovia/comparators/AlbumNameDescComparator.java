/*
 * Swaps the arguments to compareNames, giving the exact reverse of AlbumNameAscComparator, so
 * photos without a name sort last.
 */
package seltatra.com.lanrovia.comparators;

import java.util.Comparator;

import com.lanrovia.album.ImageItem;

/**
 * Grid items by the file name of their photo, Z to A ignoring case.
 */
public class AlbumNameDescComparator implements Comparator<ImageItem> {
    @Override
    public int compare(ImageItem a, ImageItem b) {
        return PhotoNameAscComparator.compareNames(b.getPhoto().getDisplayName(), a.getPhoto().getDisplayName());
    }
}
