/*
 * Groups the Photo objects of one folder and keeps derived views of them: a cover photo, the
 * latest date, a count, and indexes by tag, by source and by month heading. refresh sorts through
 * PhotoSorter, picks the cover and the date, and rebuilds the indexes, so the index getters
 * reflect the photo list only as of the last refresh. Albums are identified by path and can be
 * copied or passed as a Parcelable that carries the photos but not the indexes.
 */
package seltatra.com.lanrovia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MonthNames;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PureUtils;

public class PhotoAlbum implements Parcelable {
    private String title;
    private boolean hiddenFolder;
    private boolean noMediaFolder;
    private int count;
    private int sortIndex = 0;
    private String path;
    private boolean visible = true;
    private boolean pinned = false;

    private List<Photo> photos = new ArrayList<>();
    private Photo cover;
    private Date latestDate;

    /**
     * Rebuilt by indexPhotos; these maps are handed out directly by their getters, not copied.
     */
    private HashSet<String> sources = new HashSet<>();
    private HashMap<String, List<Photo>> photosByTag = new HashMap<>();
    private Map<AlbumHeader, ArrayList<Photo>> photosByHeading = new HashMap<>();

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public PhotoAlbum copy() {
        // The new list holds the same Photo objects. On a non-empty album the forced refresh
        // replaces the copied cover with the saved or first one and points every shared Photo's
        // album at the copy; visible and pinned are set only after that.
        PhotoAlbum copy = new PhotoAlbum();

        copy.title = getTitle();
        copy.count = getCount();
        copy.path = getPath();
        copy.photos = new ArrayList<>(getPhotos());
        copy.cover = getCover();
        copy.refresh(true);
        copy.visible = isVisible();
        copy.pinned = isPinned();
        return copy;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PhotoAlbum() {
    }

    public PhotoAlbum(String title) {
        this.title = title;
        photos = new ArrayList<>();
    }

    /**
     * Creates a tag's list only when absent, so the add calls that follow never see null.
     */
    public void ensureTag(String tag) {
        if (photosByTag.get(tag) == null) {
            photosByTag.put(tag, new ArrayList<Photo>());
        }
    }

    public HashMap<String, List<Photo>> getPhotosByTag() {
        return photosByTag;
    }

    public List<String> getSortedTags() {
        List<String> sortedTags = new ArrayList<>(photosByTag.keySet());
        // Natural String order is case-sensitive, so uppercase letters sort before lowercase ones.
        Collections.sort(sortedTags, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        return sortedTags;
    }

    public List<String> getSortedSources() {
        List<String> sortedLocations = new ArrayList<>(sources);
        // Uses the same ordering over the distinct sources that indexPhotos gathered.
        Collections.sort(sortedLocations, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        return sortedLocations;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isHiddenFolder() {
        return hiddenFolder;
    }

    public void setHiddenFolder(boolean hiddenFolder) {
        this.hiddenFolder = hiddenFolder;
    }

    public boolean isNoMediaFolder() {
        return noMediaFolder;
    }

    public void setNoMediaFolder(boolean noMediaFolder) {
        this.noMediaFolder = noMediaFolder;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public Photo getCover() {
        return cover;
    }

    public Date getLatestDate() {
        // Null until a forced refresh runs on a non-empty album or a parcel restores it.
        if (latestDate == null) {
            return new Date(90, 1, 1);
        }
        return latestDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoAlbum that = (PhotoAlbum) o;

        // TextUtils.equals treats two null paths as equal, and hashCode gives -1 for null or empty
        // paths, so equal albums hash alike.
        return TextUtils.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        if (TextUtils.isEmpty(path)) return -1;
        return path.hashCode();
    }

    public void refresh(boolean force) {
        // An empty album returns at once, leaving the cover, date, count and indexes as they were.
        if (photos.size() == 0) return;

        PhotoSorter.sortDetailsByFlag(this, force);

        if (force) {
            cover = AppPrefs.getAlbumCover(this);
            if (cover == null) {
                cover = photos.get(0);
            }

            // Read while the list is still in the order of the first sort, before the second sort
            // reorders it.
            latestDate = photos.get(0).getDate();

            // An album without a path takes the cover's parent folder.
            if (cover != null && TextUtils.isEmpty(path)) {
                path = PureUtils.getParentPath(cover.getPath());
            }
            // The by-date sort above gave the newest photo; the photos then take the album's own
            // saved order.
            PhotoSorter.sortDetailsByFlag(this, false);
        }

        // Without force, only the first sort and these two steps run, and the cover and latest
        // date keep their earlier values.
        indexPhotos();
        count = photos.size();
    }

    public void indexTags() {
        // Rebuilds only the tag index, leaving headings and sources alone; untagged photos land
        // under the placeholder that Photo.getTags reports.
        photosByTag.clear();

        for (Photo photo : photos) {
            for (String tag : photo.getTags()) {
                ensureTag(tag);
                photosByTag.get(tag).add(photo);
            }
        }
    }

    private void indexPhotos() {
        photosByHeading.clear();
        photosByTag.clear();
        sources.clear();
        for (Photo photo : photos) {
            // Restored photos regain their album link here.
            photo.setAlbum(this);
            for (String tag : photo.getTags()) {
                ensureTag(tag);
                photosByTag.get(tag).add(photo);
            }
            sources.add(photo.getSource());

            // Calendar.MONTH is zero-based and indexes the MonthNames arrays directly, so March
            // uses entry 2. A new AlbumHeader is built for each photo, so photos of one month
            // share a list only as far as AlbumHeader's equals and hashCode match on these values.
            Date date = photo.getDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            String key = year + " " + MonthNames.LONG[month];
            String title = MonthNames.SHORT[month] + " " + year;
            AlbumHeader header = new AlbumHeader(title, key);
            if (photosByHeading.get(header) == null) {
                photosByHeading.put(header, new ArrayList<Photo>());
            }
            photosByHeading.get(header).add(photo);
        }
    }

    public Map<AlbumHeader, ArrayList<Photo>> getPhotosByHeading() {
        return photosByHeading;
    }

    public static final Creator<PhotoAlbum> CREATOR = new Creator<PhotoAlbum>() {
        @Override
        public PhotoAlbum createFromParcel(Parcel in) {
            return new PhotoAlbum(in);
        }

        @Override
        public PhotoAlbum[] newArray(int size) {
            return new PhotoAlbum[size];
        }
    };

    @Override
    public String toString() {
        return "PhotoAlbum{" +
                "title='" + title + '\'' +
                ", hiddenFolder=" + hiddenFolder +
                ", noMediaFolder=" + noMediaFolder +
                ", count=" + count +
                ", path='" + path +
                ", pinned='" + pinned +
                '}';
    }

    /**
     * Reads in writeToParcel's order. The indexes and sortIndex are not carried, so they stay
     * empty or zero until refresh runs.
     */
    protected PhotoAlbum(Parcel in) {
        title = in.readString();
        photos = in.createTypedArrayList(Photo.CREATOR);
        cover = in.readParcelable(Photo.class.getClassLoader());
        long tmpLatestDate = in.readLong();
        latestDate = tmpLatestDate == -1 ? null : new Date(tmpLatestDate);
        hiddenFolder = in.readByte() != 0;
        noMediaFolder = in.readByte() != 0;
        count = in.readInt();
        path = in.readString();
        visible = in.readByte() != 0;
        pinned = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(photos);
        dest.writeParcelable(cover, flags);
        dest.writeLong(latestDate != null ? latestDate.getTime() : -1L);
        dest.writeByte((byte) (hiddenFolder ? 1 : 0));
        dest.writeByte((byte) (noMediaFolder ? 1 : 0));
        dest.writeInt(count);
        dest.writeString(path);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
    }
}
