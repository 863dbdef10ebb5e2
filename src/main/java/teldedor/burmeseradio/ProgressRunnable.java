package teldedor.burmeseradio;

/**
 * Timed seek bar update: refreshes the bar from the service, which posts this again a second
 * later while playing.
 */
final class ProgressRunnable implements Runnable {
    final Podcast15827_Episode episode;

    ProgressRunnable(Podcast15827_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        this.episode.refreshProgress();
    }
}
