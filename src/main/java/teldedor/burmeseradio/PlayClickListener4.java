package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
final class PlayClickListener4 implements View.OnClickListener {
    final Podcast9926_Episode episode;

    PlayClickListener4(Podcast9926_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        this.episode.playWith(this.episode.playMode);
    }
}
