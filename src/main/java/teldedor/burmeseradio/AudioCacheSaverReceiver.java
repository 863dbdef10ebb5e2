package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Container for a broadcast listener capable of listening and responding to incoming broadcasts from the <code>AudioCacheSaver</code> service.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Container for the <code>AudioCacheService</code> associated with this <code>AudioCacheSaverReceiver</code>.
     */
    final AudioCacheService service;

    /**
     * Constructs a new <code>AudioCacheSaverReceiver</code> instance.
     *
     * @param service an <code>AudioCacheService</code> container for the service to be associated with this <code>AudioCacheSaverReceiver</code>
     */
    public AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Handler for responding to incoming broadcasts from the <code>AudioCacheSaver</code> service.
     *
     * @param context a <code>Context</code> object for the broadcast receiver instance (unused)
     * @param intent an <code>Intent</code> object from the source of the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // SAVED, CANCELLED and ERROR all end the save the same way and then start any pending
        // load. A switchCache therefore goes ahead whatever the outcome of the save.
        if ("teldedor.burmeseradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(
                    "teldedor.burmeseradio.extra.FILENAME");
            // Results for a filename other than the current save are ignored.
            if (filename != null && filename.equals(this.service.savingFilename)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                this.service.savingFilename = "";
                if (this.service.pendingFilename!=null
                        && this.service.pendingFilename.length()>0) {
                    // loadCache clears pendingFilename only when it matches the name being loaded.
                    // Clearing it on the next line makes sure it is empty in every case.
                    this.service.loadCache(this.service.pendingFilename);
                    this.service.pendingFilename = "";
                }
            }
        } else if ("teldedor.burmeseradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFilename)) {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFilename = "";
                if (this.service.pendingFilename!=null
                        && this.service.pendingFilename.length()>0) {
                    this.service.loadCache(this.service.pendingFilename);
                    this.service.pendingFilename = "";
                }
            }
        }  else if ("teldedor.burmeseradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFilename)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFilename = "";
                if (this.service.pendingFilename!=null
                        && this.service.pendingFilename.length()>0) {
                    this.service.loadCache(this.service.pendingFilename);
                    this.service.pendingFilename = "";
                }
            }
        }
    }
}
