package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
public class Podcast9926_Episode$ClearStatusRunnable implements Runnable {
    final Podcast9926_Episode$AudioCacheServiceReceiver receiver;

    public Podcast9926_Episode$ClearStatusRunnable(Podcast9926_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.episode.updateStatus(this.receiver.episode.getCurrentUri());
    }
}
