package teldedor.burmeseradio;

/**
 * Timed progress bar update: refreshes the bar from the service, which posts this again a second
 * later while playing.
 */
final class ProgressUpdater implements Runnable {
    final Podcast9926_Episode episode;

    ProgressUpdater(Podcast9926_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        this.episode.updateProgressBar();
    }
}
