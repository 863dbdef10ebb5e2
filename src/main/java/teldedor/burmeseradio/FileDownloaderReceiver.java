package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Container for a broadcast listener capable of listening and responding to incoming broadcasts from the <code>FileDownloader</code> service.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Container for the <code>AudioCacheService</code> associated with this <code>FileDownloaderReceiver</code>.
     */
    final AudioCacheService service;

    /**
     * Constructs a new <code>FileDownloaderReceiver</code> instance.
     *
     * @param service an <code>AudioCacheService</code> container for the service to be associated with this <code>FileDownloaderReceiver</code>
     */
    public FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Handler for responding to incoming broadcasts from the <code>FileDownloader</code> service.
     *
     * @param context a <code>Context</code> object for the broadcast receiver instance (unused)
     * @param intent an <code>Intent</code> object from the source of the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Mirrors FileDownloader results into item state and rebroadcasts them as AudioCache
        // actions. Only URIs present in the current cache are handled, so results for items
        // missing from a map loaded since the request are dropped.
        String action = intent.getAction();
        // This is a separate if rather than part of the chain below. The actions are distinct, so
        // at most one branch runs per broadcast.
        if ("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String audioUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0
                    && this.service.cache.hasItem(audioUri)) {
                String path = intent.getStringExtra("teldedor.burmeseradio.extra.TO_PATH");
                this.service.cache.setStatus(audioUri, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(audioUri, path);
            }
        }
        if ("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String audioUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0
                    && this.service.cache.hasItem(audioUri)) {
                String path = intent.getStringExtra("teldedor.burmeseradio.extra.TO_PATH");
                // The cached flag is set before the status changes, so the item is already marked
                // cached when it turns DOWNLOADED.
                this.service.cache.setCached(audioUri, true);
                this.service.cache.setStatus(audioUri, CacheStatus.DOWNLOADED);
                // autoPlay is the value FileDownloader sends back, defaulting to false when that
                // extra is absent.
                boolean autoPlay = intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(audioUri, path, autoPlay);
            }
        } else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String audioUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0
                    && this.service.cache.hasItem(audioUri)) {
                // Cancellation only changes the status: the cached flag and path stay as they
                // were, and no AudioCache broadcast is sent.
                this.service.cache.setStatus(audioUri, CacheStatus.CANCELLED);
            }
        } else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action)) {
            String audioUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0
                    && this.service.cache.hasItem(audioUri)) {
                this.service.cache.setStatus(audioUri, CacheStatus.ERROR);
                String errorMessage =
                        intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded as the FILE extra of the ERROR broadcast.
                // Otherwise a generic ERROR with an empty FILE is sent.
                if (errorMessage!=null && errorMessage.length()>0) {
                    this.service.broadcastFileError(errorMessage);
                } else {
                    this.service.broadcastError();
                }
            }
        }
    }
}
