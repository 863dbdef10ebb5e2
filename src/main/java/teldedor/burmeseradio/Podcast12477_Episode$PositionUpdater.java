package teldedor.burmeseradio;

/**
 * Timed seek bar update: brings the bar in line with the service, which posts this again a second
 * later while playing.
 */
public class Podcast12477_Episode$PositionUpdater implements Runnable {
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$PositionUpdater(Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		this.episode.syncPlayerUi();
	}
}
