package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Container for a broadcast listener capable of listening and responding to incoming broadcasts from the <code>AudioCacheLoader</code> service.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Container for the <code>AudioCacheService</code> associated with this <code>AudioCacheLoaderReceiver</code>.
     */
    final AudioCacheService service;

    /**
     * Constructs a new <code>AudioCacheLoaderReceiver</code> instance.
     *
     * @param service an <code>AudioCacheService</code> container for the service to be associated with this <code>AudioCacheLoaderReceiver</code>
     */
    public AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Handler for responding to incoming broadcasts from the <code>AudioCacheLoader</code> service.
     *
     * @param context a <code>Context</code> object for the broadcast receiver instance (unused)
     * @param intent an <code>Intent</code> object from the source of the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("teldedor.burmeseradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(
                    "teldedor.burmeseradio.extra.FILENAME");
            // Results for any file other than the one now loading are dropped. This keeps a stale
            // load from replacing the cache after a newer loadCache call.
            if (filename == null || !filename.equals(this.service.loadingFilename))
                return;
            this.service.loadedFilename = filename;
            // The loaded map replaces the service's cache outright, so the listener below has to
            // be set on this new object.
            this.service.cache = (AudioCacheMap) intent.getParcelableExtra(
                        "teldedor.burmeseradio.extra.AUDIO_CACHE");

            // Clears a pending switch to this file, so a later save does not trigger a reload of
            // it.
            if (filename.equals(this.service.pendingFilename)) {
                this.service.pendingFilename = "";
            }
            this.service.cache.setListener(new ServiceListener(this.service));
            this.service.broadcastLoaded(filename);
            // The loading state is cleared only after LOADED has been broadcast.
            this.service.loading = false;
            this.service.loadingFilename = "";
        } else if ("teldedor.burmeseradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra(
                    "teldedor.burmeseradio.extra.FILENAME");
            // A cancel or error for another file leaves the current load's state untouched.
            if (file == null || !file.equals(this.service.loadingFilename))
                return;
            this.service.broadcastCancelled(file);
            this.service.loading = false;
            this.service.loadingFilename = "";
        } else if ("teldedor.burmeseradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            if (file == null || !file.equals(this.service.loadingFilename)) return;
            this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFilename = "";
        }
    }
}
