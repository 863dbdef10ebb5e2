package teldedor.burmeseradio;

/**
 * Gets a live stream's status page values. A stream whose page could not be read is remembered in
 * lastBadHtml, so it is not asked again; the info is shown either way.
 */
public class Podcast4740$StreamMetadataCallback implements StreamMetadataListener {
    final Podcast4740 podcast;
    final AudioItem item;

    public Podcast4740$StreamMetadataCallback(Podcast4740 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onStreamMetadata(StreamMetadata m) {
        if (m == StreamMetadata.empty()) {
            this.podcast.lastBadHtml = this.item.getUri();
        }
        this.podcast.showMetadata(this.item, m);
    }
}
