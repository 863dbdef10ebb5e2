/*
 * Runnable that fills the podcast screen's track fields from an AudioItem alone. Title and file
 * come from the item, while artist, album, year and comment are set to empty strings. It then
 * marks the track info ready and swaps dialog 3 for dialog 2.
 */
package teldedor.burmeseradio;

final class ApplyTrackInfoRunnable implements Runnable {
    final Podcast_1586446638_f739379576 podcast;
    final AudioItem item;

    ApplyTrackInfoRunnable(Podcast_1586446638_f739379576 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast_1586446638_f739379576.access$4700(this.podcast);
        Podcast_1586446638_f739379576.access$4900(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackComment = "";
        this.podcast.trackFile = this.item.file;
        Podcast_1586446638_f739379576.access$4500(this.podcast);
        // The ready flag is raised only after every track field has been assigned, just before
        // dialog 2 is shown.
        this.podcast.trackInfoReady = true;
        this.podcast.showDialog(2);
    }
}
