package teldedor.burmeseradio;

/**
 * Forwards the status changes of the service's cache map as AudioCache STATUS_CHANGE broadcasts.
 */
public class ServiceListener implements AudioCacheListener {
    final AudioCacheService service;

    public ServiceListener(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        this.service.broadcastStatusChange(uri, status);
    }
}
