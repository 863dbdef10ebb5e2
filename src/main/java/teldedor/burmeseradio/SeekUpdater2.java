package teldedor.burmeseradio;

/**
 * Timed seek bar update: refreshes the bar from the service, which posts this again a second
 * later while playing.
 */
final class SeekUpdater2 implements Runnable {
    final Podcast4745_Episode episode;

    SeekUpdater2(Podcast4745_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        this.episode.updateSeekBarProgress();
    }
}
