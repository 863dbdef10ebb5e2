package teldedor.burmeseradio;

import android.widget.SeekBar;

/**
 * The episode's seek bar: dragging shows the time under the thumb, and letting go seeks the
 * service when it plays the shown episode. Otherwise the play paths start from the bar's position.
 */
public class Podcast5219_Episode$SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast5219_Episode episode;

	public Podcast5219_Episode$SeekChangeListener(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			episode.setCurrentTime(TimeFormatter.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (episode.isCurrentTrackPlaying()) {
			episode.audioService.seekTo(seekBar.getProgress());
		}
	}
}
