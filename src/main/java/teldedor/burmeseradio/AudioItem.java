package teldedor.burmeseradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable; travels in intents and saved state as a Parcelable.
 * Strings are never null ("" when unknown); the duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {
    private final TrackType trackType;
    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String pubDate;
    private final int duration;
    private final String mimeType;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem(TrackType trackType, String uri, String title, String description, String artist, String album,
            String pubDate, int duration, String mimeType) {
        this.trackType = trackType == null ? TrackType.parse(null, uri) : trackType;
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.pubDate = pubDate == null ? "" : pubDate;
        this.duration = duration;
        this.mimeType = mimeType == null ? "" : mimeType;
    }

    /** Asset path relative to the playlist folder, absolute file path, or URL. The cache key. */
    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** The raw date text; displays parse it with DateParser. */
    public String getPubDate() {
        return pubDate;
    }

    /** Seconds, 0 when unknown. */
    public int getDuration() {
        return duration;
    }

    String getMimeType() {
        return mimeType;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /** Played directly from the app's assets or the device, never through the cache. */
    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    /** A remote audio file: played from the cache, streamed or downloaded. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE && !isUnavailable();
    }

    /** Nothing to play: no URI, or a known type that is not audio. */
    public boolean isUnavailable() {
        return uri.length() == 0 || (mimeType.length() > 0 && !mimeType.startsWith("audio/"));
    }

    /** Same track (type, uri, title, date), though maybe another object, e.g. one read from a Parcel. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.trackType == b.trackType && a.uri.equals(b.uri) && a.title.equals(b.title)
                && a.pubDate.equals(b.pubDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(trackType.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(mimeType);
    }
}
