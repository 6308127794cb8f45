/*
 * Sorts photo albums, album grid items, the photos inside one album and album group headers in
 * place, by date, name or size. Each public sort method maps a SortOrder to a private helper, and
 * that helper calls Collections.sort with a named comparator class or an anonymous one defined
 * here. The caller's list is reordered and nothing is returned. A sort order that has no branch in
 * a method leaves that list untouched. When no explicit order is given, the per-album order comes
 * from AppPrefs.getAlbumSort.
 */
package com.lanrovia.utils;

import com.lanrovia.album.ImageItem;
import seltatra.com.lanrovia.comparators.AlbumNameAscComparator;
import seltatra.com.lanrovia.comparators.AlbumNameDescComparator;
import seltatra.com.lanrovia.comparators.DetailNameAscComparator;
import seltatra.com.lanrovia.comparators.DetailNameDescComparator;
import seltatra.com.lanrovia.comparators.PhotoDateAscComparator;
import seltatra.com.lanrovia.comparators.PhotoDateDescComparator;
import seltatra.com.lanrovia.comparators.PhotoNameAscComparator;
import seltatra.com.lanrovia.comparators.PhotoNameDescComparator;
import seltatra.com.lanrovia.model.AlbumHeader;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoSorter {
    /**
     * The constant order is part of the contract, because orderFromIndex maps a stored position to
     * a constant: index 0 is DateDescending and index 7 is SizeAscending. Reordering or inserting
     * constants changes what every stored index means.
     */
    public enum SortOrder {
        DateDescending,
        DateAscending,
        AlphabeticalDesc,
        AlphabeticalAsc,
        GroupDateDescending,
        GroupDateAscending,
        SizeDescending,
        SizeAscending,
    }

    public static SortOrder orderFromIndex(int index) {
        // values() returns the constants in declaration order, so an index outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return SortOrder.values()[index];
    }

    /*
               REFRESH
     */

    public static void refreshAll(List<PhotoAlbum> albums) {
        // An empty list does nothing; otherwise every album is refreshed with the flag true, one
        // after another in list order.
        if (albums.size() > 0) {
            for (PhotoAlbum album : albums) {
                album.refresh(true);
            }
        }

    }

    /*
                PHOTOS
     */
    public static void sortPhotos(List<PhotoAlbum> albums, SortOrder sortOrder) {
        // The group variants sort the same way as their plain date counterparts here.
        // SizeDescending and SizeAscending have no branch, so a size order leaves the album list
        // in its current order.
        if (sortOrder == SortOrder.DateDescending || sortOrder == SortOrder.GroupDateDescending) {
            sortPhotosByDateDesc(albums);
        } else if (sortOrder == SortOrder.DateAscending || sortOrder == SortOrder.GroupDateAscending) {
            sortPhotosByDateAsc(albums);
        } else if (sortOrder == SortOrder.AlphabeticalDesc) {
            sortPhotosByNameDesc(albums);
        } else if (sortOrder == SortOrder.AlphabeticalAsc) {
            sortPhotosByNameAsc(albums);
        }
    }

    /*
                DETAILS
     */

    public static void sortDetailsByFlag(PhotoAlbum album, boolean byDate) {
        // With byDate set, the photos always go newest first. Otherwise the album's own saved
        // order decides, so the same album can be shown by name or by size.
        SortOrder sortOrder = SortOrder.GroupDateDescending;

        if (!byDate) {
            sortOrder = AppPrefs.getAlbumSort(album);
        }

        sortDetails(album, sortOrder);
    }

    public static void sortDetails(PhotoAlbum album, SortOrder sortOrder) {
        // Unlike sortPhotos, this handles all eight orders: the two group date orders reuse the
        // plain date helpers, and both size orders sort the album's photos by size.
        if (sortOrder == SortOrder.DateDescending || sortOrder == SortOrder.GroupDateDescending) {
            sortDetailsByDateDesc(album);
        } else if (sortOrder == SortOrder.DateAscending || sortOrder == SortOrder.GroupDateAscending) {
            sortDetailsByDateAsc(album);
        } else if (sortOrder == SortOrder.AlphabeticalDesc) {
            sortDetailsByNameDesc(album);
        } else if (sortOrder == SortOrder.AlphabeticalAsc) {
            sortDetailsByNameAsc(album);
        } else if (sortOrder == SortOrder.SizeDescending) {
            sortDetailsBySizeDesc(album);
        } else if (sortOrder == SortOrder.SizeAscending) {
            sortDetailsBySizeAsc(album);
        }
    }

    /*
                    ALBUMS
     */

    public static void sortAlbums(List<ImageItem> albums, SortOrder sortOrder) {
        // Covers the same eight orders as sortDetails but reorders ImageItem entries, whose dates,
        // names and sizes all come from the photo each item wraps.
        if (sortOrder == SortOrder.DateDescending || sortOrder == SortOrder.GroupDateDescending) {
            sortAlbumsByDateDesc(albums);
        } else if (sortOrder == SortOrder.DateAscending || sortOrder == SortOrder.GroupDateAscending) {
            sortAlbumsByDateAsc(albums);
        } else if (sortOrder == SortOrder.AlphabeticalDesc) {
            sortAlbumsByNameDesc(albums);
        } else if (sortOrder == SortOrder.AlphabeticalAsc) {
            sortAlbumsByNameAsc(albums);
        } else if (sortOrder == SortOrder.SizeDescending) {
            sortAlbumsBySizeDesc(albums);
        } else if (sortOrder == SortOrder.SizeAscending) {
            sortAlbumsBySizeAsc(albums);
        }
    }

    /*
                PHOTOS Sorter
     */

    public static void sortPhotosByNameAsc(List<PhotoAlbum> albums) {
        // Public, unlike the other helpers, so callers can ask for a name sort directly without a
        // SortOrder.
        Collections.sort(albums, new PhotoNameAscComparator());
    }

    private static void sortPhotosByDateDesc(List<PhotoAlbum> photos) {
        Collections.sort(photos, new PhotoDateDescComparator());
    }

    private static void sortPhotosByNameDesc(List<PhotoAlbum> photos) {
        Collections.sort(photos, new PhotoNameDescComparator());
    }

    /*
                ALBUMS Sorter
     */
    private static void sortAlbumsByNameAsc(List<ImageItem> imageItems) {
        Collections.sort(imageItems, new AlbumNameAscComparator());
    }

    private static void sortAlbumsByNameDesc(List<ImageItem> imageItems) {
        Collections.sort(imageItems, new AlbumNameDescComparator());
    }

    /*
                DETAILS Sorter
     */

    private static void sortDetailsByDateDesc(PhotoAlbum album) {
        // Sorts the list returned by album.getPhotos(). The arguments are swapped in the
        // comparisons so that later dates come first.
        Collections.sort(album.getPhotos(), new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDetailsByDateDesc((Photo) o1, (Photo) o2);
            }

            public int compareDetailsByDateDesc(Photo file_a, Photo file_b) {
                try {
                    // Equal dates fall back to display names, also reversed: two photos on the
                    // same date named A and B come out as B, then A.
                    if (file_b.getDate().equals(file_a.getDate())) {
                        return file_b.getDisplayName().compareTo(file_a.getDisplayName());
                    } else {
                        return file_b.getDate().compareTo(file_a.getDate());
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException from a missing date or display name is caught, and
                    // the pair is reported as -1, which orders the first argument ahead of the
                    // second.
                    return -1;
                }
            }
        });
    }

    private static void sortDetailsByDateAsc(PhotoAlbum album) {
        Collections.sort(album.getPhotos(), new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDetailsByDateAsc((Photo) o1, (Photo) o2);
            }

            public int compareDetailsByDateAsc(Photo file_a, Photo file_b) {
                try {
                    // Same rule as the descending version, with the arguments in natural order.
                    // Equal dates sort by display name, A before B, and a null date or name again
                    // yields -1.
                    if (file_a.getDate().equals(file_b.getDate())) {
                        return file_a.getDisplayName().compareTo(file_b.getDisplayName());
                    } else {
                        return file_a.getDate().compareTo(file_b.getDate());
                    }
                } catch (NullPointerException e) {
                    return -1;
                }
            }
        });
    }

    private static void sortAlbumsByDateDesc(List<ImageItem> albums) {
        Collections.sort(albums, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareAlbumsByDateDesc((ImageItem) o1, (ImageItem) o2);
            }

            public int compareAlbumsByDateDesc(ImageItem file_a, ImageItem file_b) {
                // Items are compared through the photo they wrap, later date first, with ties
                // broken by reversed display name. There is no null handling here, so every item
                // needs a photo with a date and a display name.
                if (file_b.getPhoto().getDate().equals(file_a.getPhoto().getDate())) {
                    return file_b.getPhoto().getDisplayName().compareTo(file_a.getPhoto().getDisplayName());
                } else {
                    return file_b.getPhoto().getDate().compareTo(file_a.getPhoto().getDate());
                }
            }
        });
    }

    private static void sortDetailsByNameAsc(PhotoAlbum album) {
        Collections.sort(album.getPhotos(), new DetailNameAscComparator());
    }

    private static void sortDetailsByNameDesc(PhotoAlbum album) {
        Collections.sort(album.getPhotos(), new DetailNameDescComparator());
    }


    private static void sortAlbumsByDateAsc(List<ImageItem> albums) {
        Collections.sort(albums, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareAlbumsByDateAsc((ImageItem) o1, (ImageItem) o2);
            }

            public int compareAlbumsByDateAsc(ImageItem file_a, ImageItem file_b) {
                // The equality test is symmetric, so testing b against a gives the same answer as
                // a against b. Ties then sort by display name ascending, and other dates sort
                // ascending.
                if (file_b.getPhoto().getDate().equals(file_a.getPhoto().getDate())) {
                    return file_a.getPhoto().getDisplayName().compareTo(file_b.getPhoto().getDisplayName());
                } else {
                    return file_a.getPhoto().getDate().compareTo(file_b.getPhoto().getDate());
                }
            }
        });
    }

    private static void sortPhotosByDateAsc(List<PhotoAlbum> albums) {
        Collections.sort(albums, new PhotoDateAscComparator());
    }

    private static void sortDetailsBySizeDesc(PhotoAlbum album) {
        Collections.sort(album.getPhotos(), new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDetailsBySizeDesc((Photo) o1, (Photo) o2);
            }

            public int compareDetailsBySizeDesc(Photo file_a, Photo file_b) {
                // Sizes are compared by subtraction with b first, so larger files lead. Sizes 500
                // and 200 give 200 - 500 = -300, which puts the 500 photo first. Equal sizes sort
                // by display name in reverse.
                if (file_b.getSize() == file_a.getSize()) {
                    return file_b.getDisplayName().compareTo(file_a.getDisplayName());
                } else {
                    return file_b.getSize() - file_a.getSize();
                }

            }
        });
    }

    private static void sortDetailsBySizeAsc(PhotoAlbum album) {
        Collections.sort(album.getPhotos(), new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDetailsBySizeAsc((Photo) o1, (Photo) o2);
            }

            public int compareDetailsBySizeAsc(Photo file_a, Photo file_b) {
                // Mirror of the descending size rule with a first: 200 and 500 give -300, so the
                // smaller file leads. Equal sizes sort by display name, A before B.
                if (file_a.getSize() == file_b.getSize()) {
                    return file_a.getDisplayName().compareTo(file_b.getDisplayName());
                } else {
                    return file_a.getSize() - file_b.getSize();
                }
            }
        });
    }

    private static void sortAlbumsBySizeDesc(List<ImageItem> imageItems) {
        Collections.sort(imageItems, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareAlbumsBySizeDesc((ImageItem) o1, (ImageItem) o2);
            }

            public int compareAlbumsBySizeDesc(ImageItem file_a, ImageItem file_b) {
                // Same size rule, applied to the photo each item wraps: largest first, with
                // reversed names on ties.
                if (file_b.getPhoto().getSize() == file_a.getPhoto().getSize()) {
                    return file_b.getPhoto().getDisplayName().compareTo(file_a.getPhoto().getDisplayName());
                } else {
                    return file_b.getPhoto().getSize() - file_a.getPhoto().getSize();
                }

            }
        });
    }

    private static void sortAlbumsBySizeAsc(List<ImageItem> imageItems) {
        Collections.sort(imageItems, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareAlbumsBySizeAsc((ImageItem) o1, (ImageItem) o2);
            }

            public int compareAlbumsBySizeAsc(ImageItem file_a, ImageItem file_b) {
                // Smallest wrapped photo first; ties go to display name ascending.
                if (file_a.getPhoto().getSize() == file_b.getPhoto().getSize()) {
                    return file_a.getPhoto().getDisplayName().compareTo(file_b.getPhoto().getDisplayName());
                } else {
                    return file_a.getPhoto().getSize() - file_b.getPhoto().getSize();
                }
            }
        });
    }

    /**
     * Only sortGroups calls this. Headers are ordered by getSortKey alone, reversed, with no name
     * tiebreak.
     */
    private static void sortGroupsDesc(List<AlbumHeader> groups) {
        Collections.sort(groups, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareGroupsDesc((AlbumHeader) o1, (AlbumHeader) o2);
            }

            public int compareGroupsDesc(AlbumHeader file_a, AlbumHeader file_b) {
                return file_b.getSortKey().compareTo(file_a.getSortKey());

            }
        });
    }

    /**
     * Ascending by getSortKey. sortGroups uses this for every order other than
     * GroupDateDescending.
     */
    private static void sortGroupsAsc(List<AlbumHeader> groups) {
        Collections.sort(groups, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareGroupsAsc((AlbumHeader) o1, (AlbumHeader) o2);
            }

            public int compareGroupsAsc(AlbumHeader file_a, AlbumHeader file_b) {
                return file_a.getSortKey().compareTo(file_b.getSortKey());
            }
        });
    }


    /**
     * Reorders group headers by their sort key. A null sortOrder means the album's saved order
     * from AppPrefs is used; a non-null one is used as given.
     */
    public static void sortGroups(List<AlbumHeader> groups, SortOrder sortOrder, PhotoAlbum album) {

        SortOrder currentSort = null;
        if (sortOrder == null) {
            currentSort = AppPrefs.getAlbumSort(album);
        } else {
            currentSort = sortOrder;
        }

        // Only GroupDateDescending reverses the headers. Every other value, including
        // DateDescending and the name and size orders, sorts them ascending.
        if (currentSort == SortOrder.GroupDateDescending) {
            sortGroupsDesc(groups);
        } else {
            sortGroupsAsc(groups);
        }
    }
}
