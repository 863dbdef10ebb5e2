package teldedor.burmeseradio;

/**
 * Tick of the episode's progress timer: shows the service's position as the current time while
 * it plays the shown episode.
 */
final class ProgressCallback2 implements Runnable {
    final Podcast4745_Episode episode;

    ProgressCallback2(Podcast4745_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (this.episode.isCurrentTrackPlaying() && this.episode.audioService.isPlaying()) {
            this.episode.setCurrentTimeText(TimeFormatter.formatMillis(this.episode.audioService.getPosition()));
        }
    }
}
