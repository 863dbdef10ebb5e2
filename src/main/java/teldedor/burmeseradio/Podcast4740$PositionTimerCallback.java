package teldedor.burmeseradio;

/**
 * Tick of the list's position timer: moves the seek bar and the current time text to the
 * service's position while it plays this list, as a POSITION_CHANGED broadcast does.
 */
public class Podcast4740$PositionTimerCallback implements Runnable {
    final Podcast4740 podcast;

    public Podcast4740$PositionTimerCallback(Podcast4740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        if (this.podcast.seekBar != null && this.podcast.isPlayingHere()) {
            int pos = this.podcast.audioService.getPosition();
            this.podcast.seekBar.setProgress(pos);
            Podcast4740.setCurrentTime(this.podcast, TimeFormatter.formatMillis(pos));
        }
    }
}
