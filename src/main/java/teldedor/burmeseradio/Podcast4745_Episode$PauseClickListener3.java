package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
public class Podcast4745_Episode$PauseClickListener3 implements View.OnClickListener {
    final Podcast4745_Episode episode;

    public Podcast4745_Episode$PauseClickListener3(Podcast4745_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onClick(View view) {
        this.episode.pausePlayback();
    }
}
