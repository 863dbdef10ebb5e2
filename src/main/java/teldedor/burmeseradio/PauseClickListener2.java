package teldedor.burmeseradio;

import android.view.View;

/**
 * Pause button: pauses the service when it plays the shown episode.
 */
final class PauseClickListener2 implements View.OnClickListener {
	final Podcast15828_Episode episode;

	PauseClickListener2(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View view) {
		this.episode.pausePlayback();
	}
}
