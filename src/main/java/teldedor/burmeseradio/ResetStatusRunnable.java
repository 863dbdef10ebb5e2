package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
final class ResetStatusRunnable implements Runnable {
    final Podcast4745_Episode$AudioCacheServiceReceiver receiver;

    ResetStatusRunnable(Podcast4745_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        this.receiver.episode.updateStatusFor(this.receiver.episode.getCurrentUri());
    }
}
