package teldedor.burmeseradio;

/**
 * Posted 4500 ms after a DELETED broadcast: replaces the "deleted" notice with the episode's
 * status, which clears the line for a file no longer cached.
 */
final class StatusResetTask implements Runnable {
	final Podcast12477_Episode$AudioCacheServiceReceiver receiver;

	StatusResetTask(Podcast12477_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		this.receiver.episode.updateStatus(this.receiver.episode.getCurrentUri());
	}
}
