package teldedor.burmeseradio;

/**
 * A store of download state per audio URI: status, cached flag, file path and saved playback
 * position. AudioCacheMap holds the data; AudioCacheService delegates to its current map.
 */
public interface AudioCacheStore {
    /** The stored item, or a new empty item; never null. */
    CacheItem getItem(String uri);

    /** Absolute path of the directory downloads are written to. */
    String getStorageDirectory();

    /** Sets the single listener told of status changes; null detaches it. */
    void setListener(AudioCacheListener listener);

    /** Stores the playback position in ms, creating the item. */
    void setProgress(String uri, int progress);

    /** Stores the playback position and the status together. */
    void updateStatus(String uri, int progress, CacheStatus status);

    /** Stores the status, creating the item; the listener hears of a change. */
    void setStatus(String uri, CacheStatus status);

    /** Stores the file path, creating the item. */
    void setPath(String uri, String path);

    /** Marks the item as fully downloaded or not, creating it. */
    void setCached(String uri, boolean cached);

    boolean hasItem(String uri);

    /** True when the item exists and is marked downloaded; the disk is not checked. */
    boolean isCached(String uri);

    /** The saved playback position in ms, or -1 when none is stored. */
    int getProgress(String uri);

    /** The item's status, or NONE. */
    CacheStatus getStatus(String uri);

    /** The stored file path, or "". */
    String getFilePath(String uri);

    /** The file name a download of this URI is stored under. */
    String getCachedName(String uri);

    /** The full path a download of this URI is stored at; nothing is stored. */
    String createPath(String uri);
}
