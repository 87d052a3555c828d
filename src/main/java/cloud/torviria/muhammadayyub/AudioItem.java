package cloud.torviria.muhammadayyub;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called and what kind of source it is.
 * Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the resource arrays name these. A PODCAST_FEED entry is expanded into
     * its episodes, which are REMOTE_FILE items.
     */
    public enum TrackType {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED, PLACEHOLDER;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The publication date as the feed gives it (RFC 822). */
    public String pubDate;
    /** 0 means unknown. */
    public int durationSeconds;
    public TrackType type;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        pubDate = in.readString();
        durationSeconds = in.readInt();
        String typeName = in.readString();
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * An item with no track: empty uri and title. A new instance each call, since the fields are
     * public.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.uri = "";
        item.title = "";
        item.type = TrackType.PLACEHOLDER;
        return item;
    }

    /** True when the uri is an http or https address. */
    public boolean isRemote() {
        return uri != null
                && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    public boolean isPlaceholder() {
        return type == TrackType.PLACEHOLDER;
    }

    public boolean isStreamOnly() {
        return type == TrackType.LIVE_STREAM;
    }

    /** Remote and not a live stream, so it can be fetched into the cache. */
    public boolean isDownloadable() {
        return isRemote() && !isStreamOnly();
    }

    /** True when both items point at the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** True when both items are the same track: same uri, title and type. */
    public boolean isSameItem(AudioItem other) {
        return matches(other) && equal(title, other.title) && type == other.type;
    }

    /** Null-safe isSameItem: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameItem(b);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return durationSeconds == other.durationSeconds
                && type == other.type
                && equal(uri, other.uri)
                && equal(title, other.title)
                && equal(description, other.description)
                && equal(artist, other.artist)
                && equal(album, other.album)
                && equal(year, other.year)
                && equal(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(pubDate);
        dest.writeInt(durationSeconds);
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * Collects an item's parts; build() makes the item, with the file as its uri.
     */
    public static class Builder {
        public String file;
        public String title;
        public String description;
        public TrackType type;
        public String pubDate;
        public int durationSeconds;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            item.pubDate = pubDate;
            item.durationSeconds = durationSeconds;
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }
    }
}
