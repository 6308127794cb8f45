/*
 * Holds one media item's metadata (path, date, size, location, tags, favourite flag) and derives
 * display values from it on demand: media type from the MIME type or file extension, aspect ratio
 * from width and height, thumbnail size from the app's grid size, and a decode scale from file
 * size. Most derived values are cached in fields once non-zero or non-null, so they reflect the
 * inputs present at the first call. Identity is the path alone, compared case-insensitively. The
 * object crosses components as a Parcelable whose read and write sequences mirror each other.
 */
package seltatra.com.lanrovia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanrovia.App;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaFileKt;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.PureUtils;

public class Photo implements Parcelable {
    public static int THOUSAND = 1000;
    public static int MILLION = THOUSAND * THOUSAND;

    private Date date;
    private String path;
    private String albumName;
    private String id;
    private int size;
    private int duration;
    private double latitude;
    private double longitude;
    private String contentType;  //MIME type, e.g. image/jpeg
    private String displayName;  //image_1234.jpg
    private int height;
    private int width;
    private boolean favorite;
    /**
     * Empty means untagged; getTags reports that as a one-element placeholder list, but the
     * placeholder itself is never stored here.
     */
    private List<String> tags = new ArrayList<>();
    private AlbumHeader heading;
    private MediaType mediaType;
    private PhotoAlbum album;
    /**
     * Zero means not yet computed, so the thumbnail, ratio and scale getters keep recomputing
     * until they store a non-zero result.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private double aspectRatio;
    private float scale = 0;
    private String source = "unknown"; //location of the image


    public Photo() {
    }

    public Photo(Long date, String path, String albumName, String id, double latitude, double longitude, String displayName, String contentType) {
        super();
        try {
            this.date = new Date(date);
        } catch (NumberFormatException e) {
            this.date = new Date(90, 1, 1);
        }
        this.path = path;
        this.albumName = albumName;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.contentType = contentType;
        this.displayName = displayName;
    }

    public Date getDate() {
        // Falls back to a fixed date rather than null, so month grouping and sorting in PhotoAlbum
        // always receive a value.
        if (date == null) {
            return new Date(90, 1, 1);
        }
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String location) {
        // Null or empty input is ignored, so the source keeps its previous value, initially
        // unknown.
        if (!TextUtils.isEmpty(location)) {
            this.source = location;
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public AlbumHeader getHeading() {
        return heading;
    }

    public void setHeading(AlbumHeader heading) {
        this.heading = heading;
    }

    public PhotoAlbum getAlbum() {
        return album;
    }

    public void setAlbum(PhotoAlbum album) {
        this.album = album;
    }

    public String getFolderPath() {
        return PureUtils.getParentPath(path);
    }

    /**
     * With no MIME type, the type is guessed from the path on every call, and anything that is
     * neither GIF nor image counts as video. With a MIME type the result is cached; gif is tested
     * before image because a GIF type such as image/gif contains both words. A MIME type matching
     * none of the three leaves mediaType null, and null is returned.
     */
    public MediaType getMediaType() {
        if (TextUtils.isEmpty(contentType)) {
            if (MediaFileKt.isGif(getPath())) {
                mediaType = MediaType.GIF;
            } else if (MediaFileKt.isImageFile(getPath())) {
                mediaType = MediaType.IMAGE;
            } else {
                mediaType = MediaType.VIDEO;
            }
        }
        if (mediaType != null) {
            return mediaType;
        }
        if (contentType.contains("gif")) {
            mediaType = MediaType.GIF;
        } else if (contentType.contains("image")) {
            mediaType = MediaType.IMAGE;
        } else if (contentType.contains("video")) {
            mediaType = MediaType.VIDEO;
        }
        return mediaType;
    }

    public String getPath() {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Splits on a literal pipe, the separator getTagString joins with; pieces are appended as they
     * are, without the duplicate and placeholder checks that addTag applies.
     */
    public void addTagString(String tagString) {
        if (!TextUtils.isEmpty(tagString)) {
            String[] tagArray = tagString.split("\\|");
            Collections.addAll(tags, tagArray);
        }
    }

    public List<String> getTags() {
        // The placeholder comes in a fresh list, so adding to it does not tag this photo;
        // otherwise the live list is returned.
        if (tags.isEmpty()) {
            List<String> list = new ArrayList<>();
            list.add("untagged");
            return list;
        }
        return tags;
    }

    public void addTag(String tag) {
        // Rejecting the placeholder keeps an empty list as the only representation of untagged.
        if (tag.equals("untagged")) return;
        if (tags.contains(tag)) return;

        tags.add(tag);
    }

    public boolean hasTags() {
        return tags.size() > 0;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }

    /**
     * Joins tags with a pipe and skips the placeholder: tags a and b give a|b, and an untagged
     * photo gives an empty string, which getDetails uses to drop the Tags row.
     */
    public String getTagString() {
        StringBuilder sb = new StringBuilder("");
        int size = getTags().size();
        for (int i = 0; i < size; i++) {
            if (!getTags().get(i).equals("untagged")) {
                sb.append(getTags().get(i));
                if (i != size - 1) {
                    sb.append("|");
                }
            }
        }
        return sb.toString();
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getAspectRatio() {
        // Cached once computed: 4000 x 3000 gives 4000 * 1.0 / 3000, about 1.333, the 1.0 forcing
        // floating-point division. With either dimension zero the ratio is cached as 1, and later
        // width or height changes do not replace it.
        if (aspectRatio == 0) {
            if (getWidth() != 0 && getHeight() != 0) {
                aspectRatio = getWidth() * 1.0 / getHeight();
            } else {
                //dimensions unknown
                aspectRatio = 1d;
            }
        }
        return aspectRatio;
    }

    public float getScale() {
        // Size in bytes divided by MILLION is used as megabytes: 3,000,000 bytes is 3.0, in the 2
        // to 5 band, giving 0.6; 12,000,000 gives 0.4. The result is cached only while the
        // downsize preference is on; with it off, 1.0 comes back without touching the cache.
        if (AppPrefs.isDownsizeFullMedia()) {
            float sizeInMbs = ((size * 1f) / MILLION);
            if (scale != 0) return scale;

            if (sizeInMbs < 2) {
                scale = 1.0f;
            } else if (sizeInMbs < 5) {
                scale = 0.6f;
            } else if (sizeInMbs < 10) {
                scale = 0.5f;
            } else {
                scale = 0.4f;
            }
            return scale;
        } else {
            return 1.0f;
        }
    }


    public int getThumbHeight() {
        if (thumbHeight != 0) return thumbHeight;

        // GIF thumbnails are one grid cell tall, other media twice the grid size; the int cast
        // applies to the grid size before doubling.
        if (getMediaType() == MediaType.GIF) {
            thumbHeight = (int) App.getInstance().getGridSize();
        } else {
            thumbHeight = (int) App.getInstance().getGridSize() * 2;
            // Storing Integer.MIN_VALUE instead of zero makes the cached value non-zero, so the
            // early return above stops recomputing.
            if (thumbHeight == 0) {
                thumbHeight = Integer.MIN_VALUE;
            }
        }
        return thumbHeight;
    }

    public int getThumbWidth() {
        if (thumbWidth != 0) return thumbWidth;

        if (getMediaType() == MediaType.GIF) {
            thumbWidth = (int) App.getInstance().getGridSize();
            return thumbWidth;
        }

        // Width follows the aspect ratio from thumbHeight: a grid size of 200 gives a thumbHeight
        // of 400, and a 1.5 ratio gives 600. The grid size and then Integer.MIN_VALUE serve as
        // fallbacks when the product truncates to zero.
        aspectRatio = getAspectRatio();
        if (aspectRatio > 0) {
            thumbWidth = (int) (aspectRatio * getThumbHeight());
        }
        if (thumbWidth == 0) {
            thumbWidth = (int) App.getInstance().getGridSize();
        }
        if (thumbWidth == 0) {
            thumbWidth = Integer.MIN_VALUE;
        }
        return thumbWidth;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isComplete() {
        // Images need size, both dimensions and a path to count as complete; other media need only
        // size and path.
        if (getMediaType() == MediaType.IMAGE) {
            return size != 0 && width != 0 && height != 0 && !TextUtils.isEmpty(path);
        } else {
            return size != 0 && !TextUtils.isEmpty(path);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;
        // Only the path takes part, ignoring case; id, date and other fields do not affect
        // equality.
        return path.equalsIgnoreCase(photo.path);
    }

    public Map<String, String> getDetails() {
        // A LinkedHashMap keeps rows in insertion order for display. Tags are shown with commas in
        // place of pipes, and the tag, dimension, latitude and longitude rows are omitted when
        // empty or zero.
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Name", getDisplayName());
        details.put("Path", getPath());

        if (!TextUtils.isEmpty(getTagString())) {
            details.put("Tags", getTagString().replaceAll("\\|", " , "));
        }
        details.put("Favorite", isFavorite() ? "Yes" : "No");

        details.put("Size", PureUtils.formatSize(size));
        details.put("Album", getAlbumName());
        details.put("MimeType", getContentType());
        if (height != 0 && width != 0) {
            details.put("Dimensions", width + " x " + height);
        }

        if (getLatitude() != 0) {
            details.put("Latitude", getLatitude() + "");
        }

        if (getLongitude() != 0) {
            details.put("Longitude", getLongitude() + "");
        }

        details.put("Date", getDate().toString());

        return details;
    }

    @Override
    public int hashCode() {
        // Lower-cased, as equals ignores case.
        return path != null ? path.toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public String toString() {
        // Size gets one decimal through integer arithmetic: 2,500,000 bytes gives 2, then 500,000
        // / 100,000 = 5, printed as 2.5MB.
        return "Photo{"
                + "date=" + date
                + "\n, path=" + path
                + "\n, albumName=" + albumName
                + "\n, id=" + id
                + "\n, size=" + size / MILLION + "." + (size % MILLION) / (MILLION / 10) + "MB"
                + "\n, duration=" + duration
                + "\n, latitude=" + latitude
                + "\n, longitude=" + longitude
                + "\n, contentType=" + contentType
                + "\n, displayName=" + displayName
                + "\n, height=" + height
                + "\n, width=" + width
                + "\n, thumbWidth=" + thumbWidth
                + "\n, thumbHeight=" + thumbHeight
                + "\n, aspectRatio=" + aspectRatio
                + "\n, tags=" + getTagString()
                + "\n, location=" + source
                + "\n}";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be made on
     * both sides. A stored -1 stands for a null date or media type. The source and album are not
     * in the parcel, so a restored photo has the default source and no album until an album's
     * refresh sets it.
     */
    protected Photo(Parcel in) {
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        path = in.readString();
        albumName = in.readString();
        id = in.readString();
        height = in.readInt();
        width = in.readInt();
        size = in.readInt();
        duration = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        contentType = in.readString();
        displayName = in.readString();
        favorite = in.readByte() != 0;
        tags = in.createStringArrayList();
        heading = in.readParcelable(AlbumHeader.class.getClassLoader());
        int tmpMediaType = in.readInt();
        // The media type travels as its enum ordinal, so reordering MediaType's constants changes
        // how already-written parcels decode.
        mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        thumbWidth = in.readInt();
        thumbHeight = in.readInt();
        scale = in.readFloat();
        aspectRatio = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeString(path);
        dest.writeString(albumName);
        dest.writeString(id);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeInt(size);
        dest.writeInt(duration);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(contentType);
        dest.writeString(displayName);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeStringList(tags);
        dest.writeParcelable(heading, flags);
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeInt(thumbWidth);
        dest.writeInt(thumbHeight);
        dest.writeFloat(scale);
        dest.writeDouble(aspectRatio);
    }
}
