package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
public class Podcast15827_Episode$PlayClickListener implements View.OnClickListener {
    final Podcast15827_Episode episode;

    public Podcast15827_Episode$PlayClickListener(Podcast15827_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onClick(View view) {
        this.episode.startPlayback(this.episode.playerMode);
    }
}
