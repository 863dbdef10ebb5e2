package teldedor.burmeseradio;

/**
 * Gets a live stream's status page values. A stream whose page could not be read is remembered in
 * lastBadHtml, so it is not asked again; the info is shown either way.
 */
public class Podcast4745$MetadataCallback implements StreamMetadataListener {
    final Podcast4745 podcast;
    final AudioItem item;

    public Podcast4745$MetadataCallback(Podcast4745 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onStreamMetadata(StreamMetadata m) {
        if (m == StreamMetadata.empty() && Podcast4745.isNewHtml(this.podcast, this.item.getUri())) {
            this.podcast.lastBadHtml = this.item.getUri();
        }
        Podcast4745.postTrackInfo(this.podcast, this.item, m);
    }
}
