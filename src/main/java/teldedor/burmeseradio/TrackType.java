package teldedor.burmeseradio;

import java.util.Locale;

/**
 * Where a track's audio comes from. The lower-case names are the values of the PodcastN_track_types arrays.
 */
public enum TrackType {
    ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * The type a track_types value names; an empty or unknown value is inferred from the file:
     * http(s) URLs are remote files, absolute paths and file: URIs local files, anything else an asset.
     */
    static TrackType parse(String type, String file) {
        if (type != null) {
            try {
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // inferred below
            }
        }
        String f = file == null ? "" : file.trim().toLowerCase(Locale.US);
        if (f.startsWith("http://") || f.startsWith("https://")) {
            return REMOTE_FILE;
        }
        if (f.startsWith("/") || f.startsWith("file:")) {
            return LOCAL_FILE;
        }
        return ASSET;
    }

    /** The track_types value of this type. */
    String value() {
        return name().toLowerCase(Locale.US);
    }
}
