package teldedor.burmeseradio;

import android.view.View;

/**
 * Play button: plays the shown episode in the play mode of the preferences, as the context menu's
 * Play does.
 */
public class Podcast5219_Episode$PlayClickListener3 implements View.OnClickListener {
	final Podcast5219_Episode episode;

	public Podcast5219_Episode$PlayClickListener3(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.startPlayback(episode.defaultPlayerType);
	}
}
