package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
public class Podcast15827_Episode$PauseClickListener implements View.OnClickListener {
    final Podcast15827_Episode episode;

    public Podcast15827_Episode$PauseClickListener(Podcast15827_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onClick(View view) {
        this.episode.pausePlayback();
    }
}
