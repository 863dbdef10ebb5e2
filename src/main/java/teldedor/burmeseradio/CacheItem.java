package teldedor.burmeseradio;

/**
 * One entry of an AudioCacheMap. The fields are read and written by AudioCacheMap only.
 */
public class CacheItem {
    CacheStatus status;
    // true only once the file is fully downloaded
    boolean cached;
    String path;
    // saved playback position in ms; -1 when none
    int progress;

    CacheItem(CacheStatus status, boolean cached, String path, int progress) {
        this.status = status;
        this.cached = cached;
        this.path = path;
        this.progress = progress;
    }

    /**
     * A new item with nothing stored: NONE, not cached, no path, no position.
     */
    public static CacheItem empty() {
        return new CacheItem(CacheStatus.NONE, false, "", -1);
    }
}
