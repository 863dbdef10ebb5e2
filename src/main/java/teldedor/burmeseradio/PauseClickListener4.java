package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
final class PauseClickListener4 implements View.OnClickListener {
    final Podcast9926_Episode episode;

    PauseClickListener4(Podcast9926_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        this.episode.pausePlayback();
    }
}
