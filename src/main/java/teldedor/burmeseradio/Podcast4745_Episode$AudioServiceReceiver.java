/*
 * Mirrors the audio service's playback broadcasts onto the episode screen. A state change drives
 * the play/pause buttons, progress animator and status text only when it comes from player type 2
 * and concerns the playlist item the screen shows; any other state change resets the seek bar and
 * shows the play button. Position, track-change and error events move the seek bar and store cache
 * progress, load another track, or set the error status.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Defines what happens in response to Intents broadcast by the audio service.
 */
public class Podcast4745_Episode$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose views and service handles each broadcast updates.
	 */
	final Podcast4745_Episode episode;

	public Podcast4745_Episode$AudioServiceReceiver(final Podcast4745_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
			String stateValue = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");

			// Defaults to 0 when the extra is missing, which fails the player-type check below.
			final int playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);

			AudioItem item = (AudioItem) intent.getParcelableExtra("teldedor.burmeseradio.extra.CURRENT_ITEM");

			// All conditions are needed: the playlist's current index must equal the shown track
			// and the broadcast item must match the playlist's current item, so a state change for
			// another track or playlist does not toggle this screen's controls.
			if (playerType == 2 && episode.playlist != null && item != null &&
					episode.playlist.getCurrentIndex() == episode.currentTrack &&
					AudioItem.isSameItem(item, episode.playlist.getCurrentItem())) {
				// stateValue must name a PlaybackState constant; a missing extra makes valueOf
				// throw NullPointerException.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				episode.setPlayPauseVisibility(state == PlaybackState.Playing);
				if (state == PlaybackState.Playing) {
					episode.updateSeekBarProgress();
					episode.startProgressAnimator();
					// resolveStatus prefers the cache's status for this URI, e.g. DOWNLOADED, and
					// falls back to PLAYING only when the cache reports NONE or is not bound.
					episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (state == PlaybackState.Paused) {
					episode.pauseProgressAnimator();
					episode.updateStatusText(CacheStatus.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					episode.resetSeekBar();
					episode.startProgressAnimator();
					episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (state == PlaybackState.Preparing) {
					episode.startProgressAnimator();
					if (episode.playlist != null) {
						AudioItem track = episode.playlist.getItem(episode.currentTrack);
						// Buffering is shown only for a downloadable track that the cache does not
						// hold, or when the cache service is not bound.
						if (track != null && track.isDownloadable() &&
								(episode.audioCacheService == null ||
								 !episode.audioCacheService.isCached(track.getUri()))) {
							episode.showStatus(episode.getString(R.string.buffering));
						}
					}
				}
				if (state == PlaybackState.Playing) {
					episode.updateMenuVisibility();
				}
			} else {
				// Events from other players or about other items leave the screen idle: seek bar
				// at 0, play button shown, animator stopped.
				episode.resetSeekBar();
				episode.setPlayPauseVisibility(false);
				episode.pauseProgressAnimator();
			}
		} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
			// isCurrentTrack rejects null, empty and any URI other than the shown track's.
			if (episode.isCurrentTrack(from)) {
				int position = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// getSeekBar() fills the seekBar field, so the field is non-null here.
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				if (episode.audioCacheService != null) {
					// The stored position lets updateTimeFor and updateSeekBarProgress restore it
					// when this track is shown again.
					episode.audioCacheService.setProgress(from, position);
				}
			}
		} else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// The now-playing text is not shown on this screen
		} else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
			final int trackIndex = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
			// Only a different index reloads, so the details and the track analytics event are not
			// redone for the track already shown.
			if (trackIndex != episode.currentTrack) {
				episode.loadTrack(trackIndex);
			}
		} else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action)
				&& episode.audioService != null) {
			// Errors from the audio service are shown only while it is bound.
			episode.updateStatusText(CacheStatus.ERROR);
		}
	}
}
