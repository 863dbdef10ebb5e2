package teldedor.burmeseradio;

/**
 * Tick of the list's position timer: moves the seek bar and the current time text to the
 * service's position while it plays this list, as a POSITION_CHANGED broadcast does.
 */
final class PositionCallback implements Runnable {
    final Podcast4745 podcast;

    PositionCallback(Podcast4745 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.seekBar != null && this.podcast.isPlayingCurrentPlaylist()) {
            int pos = this.podcast.audioService.getPosition();
            this.podcast.seekBar.setProgress(pos);
            Podcast4745.setCurrentTimeText(this.podcast, Podcast4745.formatTime(pos));
        }
    }
}
