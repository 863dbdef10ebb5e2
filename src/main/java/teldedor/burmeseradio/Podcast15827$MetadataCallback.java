package teldedor.burmeseradio;

/**
 * Gets a live stream's status page values. A stream whose page could not be read is remembered in
 * lastHtml, so it is not asked again; the info is shown either way.
 */
public class Podcast15827$MetadataCallback implements StreamMetadataListener {
    final Podcast15827 podcast;
    final AudioItem item;

    public Podcast15827$MetadataCallback(Podcast15827 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onStreamMetadata(StreamMetadata m) {
        if (m == StreamMetadata.empty()) {
            this.podcast.lastHtml = this.item.getUri();
        }
        this.podcast.fetchTrackInfo(this.item, m);
    }
}
