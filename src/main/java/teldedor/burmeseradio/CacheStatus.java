package teldedor.burmeseradio;

import android.content.Context;

/**
 * Download and playback state of a cached item. The names are broadcast and read back with
 * valueOf, so they must not change.
 */
public enum CacheStatus {
    NONE(0),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    READY(0),
    STREAMING(R.string.status_streaming),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(0),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error);

    // string shown on the status line; 0 for states that show nothing
    private final int labelId;

    CacheStatus(int labelId) {
        this.labelId = labelId;
    }

    /**
     * The text the episode screens show for this status, or "" when none is shown.
     */
    public String getLabel(Context context) {
        return (this.labelId != 0) ? context.getString(this.labelId) : "";
    }
}
