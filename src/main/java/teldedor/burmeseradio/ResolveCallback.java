/*
 * Listener handed to a TrackLoader for one AudioItem. A loaded track is passed to the podcast
 * screen with that item. Only error results -3 and -1 store their message in loadErrorMessage.
 */
package teldedor.burmeseradio;

final class ResolveCallback implements TrackLoader.LoadListener {
    final Podcast_1586446638_f739379576 podcast;
    final AudioItem item;

    ResolveCallback(Podcast_1586446638_f739379576 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        Podcast_1586446638_f739379576.access$2700(this.podcast, this.item, track);
    }

    @Override
    public final void onLoadError(String error, int result) {
        // Any other result code leaves loadErrorMessage unchanged.
        if (result == -3 || result == -1) this.podcast.loadErrorMessage = error;
    }
}
