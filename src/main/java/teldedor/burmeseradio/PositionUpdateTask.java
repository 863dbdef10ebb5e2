package teldedor.burmeseradio;

/**
 * Tick of the list's position timer: moves the seek bar and the current time text to the
 * service's position while it plays this list, as a POSITION_CHANGED broadcast does.
 */
final class PositionUpdateTask implements Runnable {
	final Podcast12477 podcast;

	PositionUpdateTask(Podcast12477 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		if (this.podcast.seekBar != null && this.podcast.isPlayingPlaylist()) {
			int position = this.podcast.audioService.getPosition();
			this.podcast.seekBar.setProgress(position);
			this.podcast.setTimeCurrentText(TimeFormatter.formatMillis(position));
		}
	}
}
