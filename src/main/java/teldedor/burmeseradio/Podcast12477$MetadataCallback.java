package teldedor.burmeseradio;

/**
 * Gets a live stream's status page values. A stream whose page could not be read is remembered in
 * lastMetadataHtml, so it is not asked again; the info is shown either way.
 */
public class Podcast12477$MetadataCallback implements StreamMetadataListener {
	final Podcast12477 podcast;
	final AudioItem item;

	public Podcast12477$MetadataCallback(Podcast12477 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onStreamMetadata(StreamMetadata m) {
		if (m == StreamMetadata.empty()) {
			this.podcast.lastMetadataHtml = this.item.getUri();
		}
		this.podcast.showMetadata(this.item, m);
	}
}
