package teldedor.burmeseradio;

/**
 * Tick of the episode's progress timer: shows the service's position as the current time while
 * it plays the shown episode.
 */
final class TimerCallback implements Runnable {
    final Podcast9926_Episode episode;

    TimerCallback(Podcast9926_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (this.episode.isCurrentTrackPlaying() && this.episode.audioService.isPlaying()) {
            this.episode.setCurrentTime(TimeFormatter.formatMillis(this.episode.audioService.getPosition()));
        }
    }
}
