/*
 * Keeps the episode screen in step with broadcasts from the audio service. STATE_CHANGED updates
 * buttons, seek bar, ticker and status only when the broadcast is for this screen's track; any
 * other broadcast shows the screen as not playing. POSITION_CHANGED moves the seek bar and saves
 * the position in the cache service. TRACK_CHANGED switches the screen to the new track.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast5219_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast5219_Episode episode;
	
	public Podcast5219_Episode$AudioServiceReceiver(Podcast5219_Episode instance) {
		episode = instance;
	}
	
	@Override
	public void onReceive(Context paramContext, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
			int playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("teldedor.burmeseradio.extra.CURRENT_ITEM");
			// All of these must hold: player type 2, a current item in the extra, the playlist's
			// current index equal to trackIndex, and that item being the same as the playlist's
			// current item. A broadcast about another track goes to the else branch, which resets
			// the controls.
			if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && AudioItem.isSameItem(currentItem, episode.playlist.getCurrentItem())) {
				// state must be the name of a PlaybackState constant; a null or unknown value
				// makes valueOf throw.
				PlaybackState newState = PlaybackState.valueOf(state);
				episode.updatePlayPauseButtons(newState == PlaybackState.Playing);
				if (newState == PlaybackState.Playing) {
					episode.refreshPlaybackUi();
					episode.startProgressTicker();
					// resolveStatus prefers the status the cache service holds for this URI, for
					// example DOWNLOADED, and uses PLAYING only when that status is NONE.
					episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (newState == PlaybackState.Paused) {
					episode.stopProgressTicker();
					episode.updateStatusText(CacheStatus.PAUSED);
				} else if (newState == PlaybackState.Stopped) {
					episode.resetSeekBar();
					episode.startProgressTicker();
					episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (newState == PlaybackState.Preparing) {
					episode.startProgressTicker();
					if (episode.playlist != null) {
						AudioItem myItem = episode.playlist.getItem(episode.trackIndex);
						if (myItem != null) {
							if (myItem.isDownloadable()) {
								// Buffering is shown for online items not yet in the cache, and
								// for any online item while no cache service is bound.
								if (episode.cacheService == null || !episode.cacheService.isCached(myItem.getUri())) {
									episode.showStatus(episode.getString(R.string.buffering));
								}
							}
						}
					}
				}
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}	
			} else {
				episode.resetSeekBar();
				episode.updatePlayPauseButtons(false);
				episode.stopProgressTicker();
			}
		} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
			// isCurrentFile rejects null and empty URIs, so a broadcast without a FILE extra is
			// ignored.
			if (episode.isCurrentFile(fromUri)) {
				int pos = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// getSeekBar has just filled the seekBar field, so the field can be used
					// directly.
					episode.seekBar.setProgress(pos);
					episode.setCurrentTime(TimeFormatter.formatMillis(pos));
				}
				// Saving the position lets updateProgressFor restore it when this track is shown
				// again.
				if (episode.cacheService != null)
					episode.cacheService.setProgress(fromUri, pos);
			}
		} else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// ignored
		} else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
			// The screen is redrawn only when the service moved to a track other than the one
			// shown.
			if (track != episode.trackIndex) {
				episode.showTrack(track);
			}
		} else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action)) {
			// No URI is compared here, so any audio service error marks this screen's status as
			// ERROR while a service is bound.
			if (episode.audioService != null) {
				episode.updateStatusText(CacheStatus.ERROR);
			}
		}
	}
}
