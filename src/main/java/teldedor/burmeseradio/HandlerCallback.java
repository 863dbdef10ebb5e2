package teldedor.burmeseradio;

/**
 * Tick of the list's position timer: moves the seek bar and the current time text to the
 * service's position while it plays this list, as a POSITION_CHANGED broadcast does.
 */
final class HandlerCallback implements Runnable {
	final Podcast9926 podcast;

	HandlerCallback(Podcast9926 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		if (this.podcast.seekBar != null && this.podcast.isPlayingCurrentPlaylist()) {
			int position = this.podcast.audioService.getPosition();
			this.podcast.seekBar.setProgress(position);
			this.podcast.setTimeText(Podcast9926.formatTime(position));
		}
	}
}
