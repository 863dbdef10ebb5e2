package teldedor.burmeseradio;

/**
 * Posted by showTrackInfo: fills the track info fields, closes the progress dialog (3) and shows
 * the track info dialog (2) from its top.
 */
final class ShowInfoRunnable implements Runnable {
    final Podcast4745 podcast;
    final AudioItem item;
    final StreamMetadata metadata;

    ShowInfoRunnable(Podcast4745 podcast, AudioItem item, StreamMetadata metadata) {
        this.podcast = podcast;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast4745.fillTrackInfo(this.podcast, this.item, this.metadata);
        Podcast4745.resetScrollY(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
