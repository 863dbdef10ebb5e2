package teldedor.burmeseradio;

/**
 * Tick of the episode's position timer: shows the service's position as the current time while
 * it plays the shown episode.
 */
public class Podcast12477_Episode$PositionTimerCallback implements Runnable {
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$PositionTimerCallback(Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (this.episode.isCurrentPlaying() && this.episode.audioService.isPlaying()) {
			this.episode.setCurrentTimeText(TimeFormatter.formatMillis(this.episode.audioService.getPosition()));
		}
	}
}
