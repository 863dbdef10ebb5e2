/*
 * Callback that fills the podcast screen's track fields when a TrackInfo arrives. Title and file
 * come from the AudioItem, and artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. The comment is always empty. It then marks the info ready and swaps
 * dialog 3 for dialog 2.
 */
package teldedor.burmeseradio;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Podcast_1586446638_f739379576 podcast;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast_1586446638_f739379576 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo track) {
        this.podcast.removeDialog(3);
        Podcast_1586446638_f739379576.access$4700(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (track != null) {
            this.podcast.trackArtist = track.artist;
            this.podcast.trackAlbum = track.album;
            this.podcast.trackYear = track.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackFile = this.item.file;
        Podcast_1586446638_f739379576.access$4500(this.podcast);
        this.podcast.trackInfoReady = true;
        // Here access$4900 runs after the fields are set and trackInfoReady is true, whereas
        // ApplyTrackInfoRunnable calls it before assigning them.
        Podcast_1586446638_f739379576.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
