package teldedor.burmeseradio;

/**
 * Tick of the episode's progress timer: shows the service's position as the current time while
 * it plays the shown episode.
 */
public class Podcast15827_Episode$PositionUpdater implements Runnable {
    final Podcast15827_Episode episode;

    public Podcast15827_Episode$PositionUpdater(Podcast15827_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        if (this.episode.isPlayingCurrentTrack() && this.episode.audioService.isPlaying()) {
            this.episode.setCurrentTime(TimeFormatter.formatMillis(this.episode.audioService.getPosition()));
        }
    }
}
