package teldedor.burmeseradio;

/**
 * Posted by showMetadata: fills the track info fields from the stream's metadata, closes the
 * progress dialog (3) and shows the track info dialog (2) from its top.
 */
public class Podcast4740$ShowMetadataRunnable implements Runnable {
    final Podcast4740 podcast;
    final AudioItem item;
    final StreamMetadata metadata;

    public Podcast4740$ShowMetadataRunnable(Podcast4740 podcast, AudioItem item, StreamMetadata metadata) {
        this.podcast = podcast;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        this.podcast.removeDialog(3);
        Podcast4740.applyMetadata(this.podcast, this.item, this.metadata);
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
