package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
final class StatusClearer implements Runnable {
	final Podcast15828_Episode$AudioCacheServiceReceiver receiver;

	StatusClearer(Podcast15828_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		this.receiver.episode.refreshStatus(this.receiver.episode.getCurrentUri());
	}
}
