package teldedor.burmeseradio;

/**
 * Tick of the episode's position timer: shows the service's position as the current time while
 * it plays the shown episode.
 */
final class PositionUpdater2 implements Runnable {
	final Podcast15828_Episode episode;

	PositionUpdater2(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		if (this.episode.isCurrentTrackPlaying() && this.episode.audioService.isPlaying()) {
			this.episode.setCurrentTime(TimeFormatter.formatMillis(this.episode.audioService.getPosition()));
		}
	}
}
