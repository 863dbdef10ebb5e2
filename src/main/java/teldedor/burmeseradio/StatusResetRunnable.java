package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
final class StatusResetRunnable implements Runnable {
	final Podcast5219_Episode$AudioCacheServiceReceiver receiver;

	StatusResetRunnable(Podcast5219_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		receiver.episode.updateStatusFor(receiver.episode.getCurrentUri());
	}
}
