package teldedor.burmeseradio;

/**
 * Applies the outcome of a FileDeleteTask to the service's cache. It goes through the service's
 * own methods, which do nothing once the service has been destroyed.
 */
public class DeleteCallback {
    final AudioCacheService service;
    final String uri;
    final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        super();
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    /**
     * A deleted file leaves the item uncached and READY, then DELETED is broadcast; a failed
     * delete leaves the item as it is and broadcasts ERROR with a message.
     */
    public void onDeleteResult(boolean deleted) {
        if (deleted) {
            this.service.setCached(this.uri, false);
            this.service.setStatus(this.uri, CacheStatus.READY);
            this.service.broadcastDeleted(this.uri, this.path);
        } else {
            this.service.broadcastErrorWithMessage(this.uri,
                    this.service.getString(R.string.error_message, this.path));
        }
    }
}
