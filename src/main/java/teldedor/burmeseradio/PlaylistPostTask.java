package teldedor.burmeseradio;

/**
 * Posted by showMetadata: fills the track info fields from the stream's metadata, closes the
 * progress dialog (3) and shows the track info dialog (2) from its top.
 */
final class PlaylistPostTask implements Runnable {
	final Podcast12477 podcast;
	final AudioItem item;
	final StreamMetadata metadata;

	PlaylistPostTask(Podcast12477 podcast, AudioItem item, StreamMetadata metadata) {
		this.podcast = podcast;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.setStreamTrackInfo(this.item, this.metadata);
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
