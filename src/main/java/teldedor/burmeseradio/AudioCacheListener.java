package teldedor.burmeseradio;

/**
 * Told by an AudioCacheStore when an item's status changes.
 */
public interface AudioCacheListener {
    void onStatusChange(String uri, CacheStatus status);
}
