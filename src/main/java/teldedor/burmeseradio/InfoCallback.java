package teldedor.burmeseradio;

/**
 * Gets a file's or asset's tags: the info fields take the item's own title and description with
 * the tags, the pending lookup is cleared and the track info dialog (2) replaces the progress
 * dialog (3).
 */
final class InfoCallback implements TrackInfoListener {
    final Podcast15827 podcast;
    final AudioItem item;

    InfoCallback(Podcast15827 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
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
