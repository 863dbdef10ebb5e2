package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
public class Podcast4745_Episode$PlayClickListener3 implements View.OnClickListener {
    final Podcast4745_Episode episode;

    public Podcast4745_Episode$PlayClickListener3(Podcast4745_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onClick(View view) {
        this.episode.playTrack(this.episode.playbackMode);
    }
}
