package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
final class PlayClickListener2 implements View.OnClickListener {
	final Podcast15828_Episode episode;

	PlayClickListener2(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View view) {
		Podcast15828_Episode.play(this.episode, this.episode.streamMode);
	}
}
