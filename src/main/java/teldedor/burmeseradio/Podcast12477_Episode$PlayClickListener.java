package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
public class Podcast12477_Episode$PlayClickListener implements View.OnClickListener {
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$PlayClickListener(Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		this.episode.playWithMode(this.episode.playMode);
	}
}
