package teldedor.burmeseradio;

/**
 * Tick of Podcast5219_Episode's progress timer: shows the service's position as the current time
 * while it plays the shown episode.
 */
final class TickerTarget implements Runnable {
	final Podcast5219_Episode episode;

	TickerTarget(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying()) {
			episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
		}
	}
}
