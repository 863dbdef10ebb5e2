package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
public class Podcast12477_Episode$PauseClickListener implements View.OnClickListener {
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$PauseClickListener(Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		this.episode.pausePlayback();
	}
}
