package teldedor.burmeseradio;

/**
 * Posted by fetchTrackInfo: fills the track info fields from the stream's metadata, closes the
 * progress dialog (3) and shows the track info dialog (2) from its top.
 */
final class ApplyMetadataRunnable implements Runnable {
    final Podcast15827 podcast;
    final AudioItem item;
    final StreamMetadata metadata;

    ApplyMetadataRunnable(Podcast15827 podcast, AudioItem item, StreamMetadata metadata) {
        this.podcast = podcast;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.applyStreamMetadata(this.item, this.metadata);
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
