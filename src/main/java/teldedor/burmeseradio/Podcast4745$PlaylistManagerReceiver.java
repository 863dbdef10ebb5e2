/*
 * Applies the playlist manager service's results to the podcast list activity. A loaded or
 * expanded playlist, taken from the manager's static current playlist, replaces the activity's
 * playlist. It then gets repeat OFF and the activity's shuffle mode, is synced to the audio
 * service and rebinds the list; only the loaded case saves it back. A failed load starts a fresh
 * expansion, and an ERROR broadcast with status ERROR_EXPANDING hides the refresh spinner.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast4745$PlaylistManagerReceiver extends BroadcastReceiver {
    	final Podcast4745 activity;
    	
    	public Podcast4745$PlaylistManagerReceiver(Podcast4745 activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the new list to the Audio Service only when it has no list or the same one
				boolean wasSameAudioPlaylist = true;
				// This test runs before the playlist is replaced, so it compares the service's
				// list with the old one. A null service clears the flag, which keeps the
				// setPlaylist call below from reaching a null service.
				if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
				                    		&& ! this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
					wasSameAudioPlaylist = false;
				}
				RepeatMode repeatMode = Podcast4745.defaultRepeatMode();
				ShuffleMode shuffleMode = this.activity.getShuffleMode();
				Playlist newPlaylist = Podcast4745_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					this.activity.playlist = newPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setShuffleMode(shuffleMode);
					// syncServicePlaylist moves the service's current track and play state onto
					// the new list before the list is redrawn.
					Podcast4745.syncServicePlaylist(this.activity, this.activity.playlist);
					Podcast4745.refreshList(this.activity, this.activity.getListView());
					// Writes the new list to Podcast4745_playlist.json through the manager
					// service.
					this.activity.savePlaylist();
					if (wasSameAudioPlaylist) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.refresh();
					}
					Podcast4745.isLoadTracing();
					Podcast4745.isPositionTracing();
					Podcast4745.isUserInitiated();
					this.activity.invalidateOptionsMenu();
				}
        	} else if ("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Could not load the last playlist - get it anew!
				this.activity.expandPlaylist();
        	} else if ("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasSameAudioPlaylist = true;
				if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
						&& ! this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
					wasSameAudioPlaylist = false;
				}
				RepeatMode repeatMode = Podcast4745.defaultRepeatMode();
				ShuffleMode shuffleMode = this.activity.getShuffleMode();
				Playlist newPlaylist = Podcast4745_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					this.activity.playlist = newPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setShuffleMode(shuffleMode);
					Podcast4745.syncServicePlaylist(this.activity, this.activity.playlist);
					Podcast4745.refreshList(this.activity, this.activity.getListView());
					if (wasSameAudioPlaylist) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.refresh();
					}
					Podcast4745.isUserInitiated();
					this.activity.invalidateOptionsMenu();
				}
				// This runs whether or not a playlist came back, so a finished expansion never
				// leaves the spinner running.
				this.activity.hideRefreshing();
        	} else if ("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String value = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS");
    			if (value != null) {
    				// valueOf throws IllegalArgumentException for a name that PlaylistStatus does
    				// not define.
    				PlaylistStatus status = PlaylistStatus.valueOf(value);
    				switch (status) {
        			case ERROR_EXPANDING:
        				this.activity.hideRefreshing();
        				break;
        			default:
        				break;
        			}
    			}
			}
		}
    	
    }
