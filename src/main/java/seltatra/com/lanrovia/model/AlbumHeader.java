/*
 * A parcelable album section header compared only by title and sortKey. position and headerIndex
 * can change while the header still equals its other copies, and a parcel carries all four fields.
 */
package seltatra.com.lanrovia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A month section of an album, e.g. title "Jan 2018" with sort key "2018 01 January". Two headers
 * are equal when title and key match, so a new header per photo groups photos by month. position
 * is the header's adapter position, written when it is bound; headerIndex is its 1-based number
 * among the headers of the list.
 */
public class AlbumHeader implements Parcelable {
    private final String title;
    private final String sortKey;
    /**
     * Mutable and left out of equals and hashCode, so setting it on a header used as a hash key
     * keeps that header findable.
     */
    private int position;
    private int headerIndex;

    public AlbumHeader(String title, String sortKey) {
        this.title = title;
        this.sortKey = sortKey;
    }

    public String getTitle() {
        return title;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getHeaderIndex() {
        return headerIndex;
    }

    public void setHeaderIndex(int headerIndex) {
        this.headerIndex = headerIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlbumHeader that = (AlbumHeader) o;
        // Two null titles or keys count as equal; a null never equals a non-null value.
        return (title == null ? that.title == null : title.equals(that.title))
                && (sortKey == null ? that.sortKey == null : sortKey.equals(that.sortKey));
    }

    @Override
    public int hashCode() {
        // Example: a title hash of 5 and a key hash of 7 give 31*5+7 = 162. A null field counts as
        // 0.
        return 31 * (title != null ? title.hashCode() : 0) + (sortKey != null ? sortKey.hashCode() : 0);
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing the order on one side alone
     * would swap the strings and the ints.
     */
    protected AlbumHeader(Parcel in) {
        title = in.readString();
        sortKey = in.readString();
        position = in.readInt();
        headerIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(sortKey);
        dest.writeInt(position);
        dest.writeInt(headerIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlbumHeader> CREATOR = new Creator<AlbumHeader>() {
        @Override
        public AlbumHeader createFromParcel(Parcel in) {
            return new AlbumHeader(in);
        }

        @Override
        public AlbumHeader[] newArray(int size) {
            return new AlbumHeader[size];
        }
    };
}
