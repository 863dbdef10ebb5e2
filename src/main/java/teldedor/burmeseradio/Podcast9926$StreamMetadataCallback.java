package teldedor.burmeseradio;

/**
 * Gets a live stream's status page values. A stream whose page could not be read is remembered in
 * lastBad7Html, so it is not asked again; the info is shown either way.
 */
public class Podcast9926$StreamMetadataCallback implements StreamMetadataListener {
	final Podcast9926 podcast;
	final AudioItem item;

	public Podcast9926$StreamMetadataCallback(Podcast9926 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onStreamMetadata(StreamMetadata m) {
		if (m == StreamMetadata.empty()) {
			this.podcast.lastBad7Html = this.item.getUri();
		}
		this.podcast.showMetadata(this.item, m);
	}
}
