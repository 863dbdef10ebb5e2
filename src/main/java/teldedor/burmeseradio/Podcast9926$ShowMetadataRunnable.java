package teldedor.burmeseradio;

/**
 * Posted by showMetadata: fills the track info fields from the stream's status values, closes the
 * progress dialog (3) and shows the track info dialog (2) from its top.
 */
public class Podcast9926$ShowMetadataRunnable implements Runnable {
	final Podcast9926 podcast;
	final AudioItem item;
	final StreamMetadata info;

	public Podcast9926$ShowMetadataRunnable(Podcast9926 podcast, AudioItem item, StreamMetadata info) {
		this.podcast = podcast;
		this.item = item;
		this.info = info;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		this.podcast.setTrackInfoFromMetadata(this.item, this.info);
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
