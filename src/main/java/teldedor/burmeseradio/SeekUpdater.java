package teldedor.burmeseradio;

/**
 * Timed seek bar update: refreshes the bar from the service, which posts this again a second
 * later while playing.
 */
final class SeekUpdater implements Runnable {
	final Podcast15828_Episode episode;

	SeekUpdater(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		this.episode.updateSeekBar();
	}
}
