package teldedor.burmeseradio;

/**
 * Gets a file's or asset's tags: the info fields take the item's own title and description with
 * the tags, the pending lookup is cleared and the track info dialog (2) replaces the progress
 * dialog (3).
 */
public class Podcast4745$FileInfoCallback implements TrackInfoListener {
    final Podcast4745 podcast;
    final AudioItem item;

    public Podcast4745$FileInfoCallback(Podcast4745 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onTrackInfo(String title, String album, String artist, String year) {
        this.podcast.removeDialog(3);
        Podcast4745.clearPendingTask(this.podcast);
        Podcast4745.clearTrackItem(this.podcast);
        this.podcast.trackTitle = this.item.getTitle();
        this.podcast.trackArtist = artist;
        this.podcast.trackAlbum = album;
        this.podcast.trackYear = year;
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.getDescription();
        Podcast4745.resetScrollY(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
