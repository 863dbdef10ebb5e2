package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
public class Podcast15827_Episode$ClearStatusRunnable implements Runnable {
    final Podcast15827_Episode$AudioCacheServiceReceiver receiver;

    public Podcast15827_Episode$ClearStatusRunnable(Podcast15827_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.episode.updateCacheStatus(this.receiver.episode.getCurrentUri());
    }
}
