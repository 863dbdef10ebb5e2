/*
 * Follows broadcasts from the audio playback service and mirrors them on the episode screen. A
 * state change is applied only when it concerns this screen's track; otherwise the controls fall
 * back to a stopped look. Position updates move the seek bar and save progress in the cache
 * service. A track change reloads the screen at the new index.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15828_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast15828_Episode episode;
	
	public Podcast15828_Episode$AudioServiceReceiver(Podcast15828_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();
		if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
			
			final String state = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
			
			final int playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = intent.getParcelableExtra("teldedor.burmeseradio.extra.CURRENT_ITEM");
			
			// Playback counts as this screen's only when the player type is 2, the playlist's
			// current index equals the shown track and the broadcast item is the same as the
			// playlist's current item; a missing playlist or item fails the test.
			final boolean isOurPlayback = (playerType == 2) 
				&& (episode.playlist != null) 
				&& (currentItem != null) 
				&& (episode.playlist.getCurrentIndex() == episode.trackIndex)
				&& AudioItem.isSameItem(currentItem, episode.playlist.getCurrentItem());


			if (isOurPlayback) {
				
				// STATE must name a PlaybackState constant; valueOf throws for any other text or
				// for null.
				final PlaybackState playbackState = PlaybackState.valueOf(state);
				Podcast15828_Episode.onPlaybackStateChanged(episode, playbackState);
				
				final PlaybackState playbackState2 = PlaybackState.valueOf(state);
				if (playbackState2 == PlaybackState.Playing) {
					
					episode.updateGotoMenuItem();
				}

			} else {

				// For playback that is not this screen's, the seek bar is zeroed, the play button
				// is shown and the position timer is stopped.
				episode.resetProgress();
				Podcast15828_Episode.showPlayButton(episode);
				episode.stopSeekUpdates();
			}
			
		} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
			
			final String nowPlayingFile = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
			if (episode.isCurrentTrack(nowPlayingFile)) {
				
				// The position is in milliseconds, the unit that formatMillis takes and that the
				// seek bar's max uses after loadTrack multiplies the duration by 1000.
				final int seekPosition = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null) {

					episode.seekBar.setProgress(seekPosition);
		
					final String seekTime = TimeFormatter.formatMillis(seekPosition);
					episode.setCurrentTime(seekTime);
				}
				
				if (episode.cacheService != null) {
					// Saving each position lets restoreProgress put the seek bar back when the
					// track is shown again.
					episode.cacheService.setProgress(nowPlayingFile, seekPosition);
				}
			}
			
		} else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		
			// Not handled here.
			
		} else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
			
			final int currentTrack = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
			// An index equal to the shown track causes no reload; a missing extra gives -1, which
			// is passed on to showTrack.
			if (currentTrack != episode.trackIndex) {
				Podcast15828_Episode.showTrack(episode, currentTrack);
			}
			
		} else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action)) {
			
			if (episode.audioService != null) {
				
				Podcast15828_Episode.showStatus(episode, CacheStatus.ERROR);
			}
		}
	}
}
