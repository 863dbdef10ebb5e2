package teldedor.burmeseradio;

/**
 * Timed refresh of Podcast5219_Episode's seek bar from the service, which posts this again a
 * second later while playing.
 */
final class ProgressRunnable2 implements Runnable {
	final Podcast5219_Episode episode;

	ProgressRunnable2(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		episode.refreshPlaybackUi();
	}
}
