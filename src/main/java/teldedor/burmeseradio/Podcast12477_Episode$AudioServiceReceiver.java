/*
 * Keeps the episode screen in step with the audio player service by reacting to its broadcasts. A
 * state change is applied only when it comes from player type 2, the playlist's current index
 * equals the shown track, and the broadcast item matches the playlist's current item. In any other
 * case the seek bar is reset, the play button is shown and the position timer stops. Position
 * broadcasts move the seek bar and store the position in the cache service, track broadcasts
 * switch the shown track, and error broadcasts show an error status while a player is bound.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12477_Episode$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose fields and helpers each broadcast reads and updates.
	 */
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$AudioServiceReceiver(
			Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("teldedor.burmeseradio.broadcast.STATE_CHANGED"
				.equals(action)) {
			// update UI based on state of the service
			String stateStr = intent
					.getStringExtra("teldedor.burmeseradio.extra.STATE");
			// When the extra is missing it defaults to 0, which fails the type-2 check, so the
			// broadcast is treated as not meant for this screen.
			int playerType = intent
					.getIntExtra(
							"teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent
					.getParcelableExtra(
							"teldedor.burmeseradio.extra.CURRENT_ITEM");

			// ensure it's for this player and the current track
			if (playerType == 2 &&
					episode.playlist != null
					&& currentItem != null
					&& episode.playlist.getCurrentIndex() == episode.currentTrack
					&& AudioItem.isSameItem(currentItem, episode.playlist.getCurrentItem())) {
				// The state string must be the exact name of a PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				// The pause button appears only for Playing; Paused, Stopped and Preparing all
				// show the play button.
				episode.updateButtons(state == PlaybackState.Playing);

				if (state == PlaybackState.Playing) {
					episode.syncPlayerUi();
					episode.startPositionTimer();
					// A cache status wins when there is one; PLAYING is used only when the cache
					// reports NONE or no cache service is bound.
					episode.showStatus(episode.resolveStatus(
							episode.getCurrentUri(),
							CacheStatus.PLAYING));
				} else if (state == PlaybackState.Paused) {
					episode.stopPositionTimer();
					episode.showStatus(CacheStatus.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					episode.resetSeekBar();

					// After a stop the position timer is started again, whereas a pause stops it.
					episode.startPositionTimer();

					episode.showStatus(episode.resolveStatus(
							episode.getCurrentUri(),
							CacheStatus.STOPPED));
				} else if (state == PlaybackState.Preparing) {
					// While the player prepares, a downloadable item that is not cached shows the
					// buffering message; a cached one keeps the status already on screen.
					episode.startPositionTimer();

					if (episode.playlist != null) {
						AudioItem playItem = episode.playlist.getItem(episode.currentTrack);
						if (playItem != null) {
							if (playItem.isDownloadable()) {
								if (episode.cacheService == null
										|| !episode.cacheService.isCached(playItem
										.getUri())) {
									// not cached
									episode.setStatusMessage(episode.getString(R.string.buffering));
								}
							}
						}
					}
				}

				// The state is parsed a second time here; the goto-current menu item is
				// re-evaluated only for Playing.
				if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				// not playing
				episode.resetSeekBar();

				episode.updateButtons(false);

				episode.stopPositionTimer();
			}
		} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED"
				.equals(action)) {
			// update current seek position
			String fileURI = intent
					.getStringExtra("teldedor.burmeseradio.extra.FILE");
			// get the uri of the playing media
			if (episode.isPlayingUri(fileURI)) {
				// Positions are in milliseconds, the same unit as the seek bar's maximum, which
				// showTrack sets from the duration in seconds times 1000.
				int seekPosition = intent
						.getIntExtra(
								"teldedor.burmeseradio.extra.SEEK_POSITION",
								0);

				// getSeekBar() looks the view up again if onStop cleared the field; the field is
				// then used directly.
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);

					episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}

				// Storing the position lets updateProgress restore it when this track is shown
				// again.
				if (episode.cacheService != null) {
					// update the cache
					episode.cacheService.setProgress(fileURI, seekPosition);
				}
			}
		} else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED"
				.equals(action)) {
			// update track
			int track = intent
					.getIntExtra(
							"teldedor.burmeseradio.extra.TRACK_INDEX",
							-1);

			// if a different track, jump to it
			if (track != episode.currentTrack) {
				// The jump is skipped when the index is already the shown track, so a repeated
				// broadcast does not redraw the screen.
				episode.showTrack(track);
			}
		} else if ("teldedor.burmeseradio.broadcast.ERROR"
				.equals(action)) {
			// Errors are ignored while no player service is bound.
			if (episode.audioService != null) {
				// error occurred
				// show error
				episode.showStatus(CacheStatus.ERROR);
			}
		}
	}
}
