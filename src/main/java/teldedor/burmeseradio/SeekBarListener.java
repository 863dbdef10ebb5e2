package teldedor.burmeseradio;

import android.widget.SeekBar;

/**
 * The episode's seek bar: dragging shows the time under the thumb, and letting go seeks the
 * service when it plays the shown episode. Otherwise the play paths start from the bar's position.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast15828_Episode episode;

	SeekBarListener(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (this.episode.isCurrentTrackPlaying()) {
			this.episode.audioService.seekTo(seekBar.getProgress());
		}
	}
}
