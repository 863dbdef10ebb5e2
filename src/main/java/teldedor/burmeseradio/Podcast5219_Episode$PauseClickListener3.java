package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
public class Podcast5219_Episode$PauseClickListener3 implements View.OnClickListener {
	final Podcast5219_Episode episode;

	public Podcast5219_Episode$PauseClickListener3(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.pausePlayback();
	}
}
