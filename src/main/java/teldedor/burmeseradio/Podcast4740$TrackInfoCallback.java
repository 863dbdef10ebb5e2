package teldedor.burmeseradio;

/**
 * Gets a file's or asset's tags: the info fields take the item's own title and description with
 * the tags, the pending lookup is cleared and the track info dialog (2) replaces the progress
 * dialog (3).
 */
public class Podcast4740$TrackInfoCallback implements TrackInfoListener {
    final Podcast4740 podcast;
    final AudioItem item;

    public Podcast4740$TrackInfoCallback(Podcast4740 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onTrackInfo(String title, String album, String artist, String year) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = artist;
        this.podcast.trackInfoAlbum = album;
        this.podcast.trackInfoYear = year;
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
