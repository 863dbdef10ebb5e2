/*
 * Applies the playlist manager service's results to the list activity. A loaded or expanded
 * playlist is taken from the manager's static current-playlist slot. It is given repeat OFF and
 * the activity's shuffle mode, synced with the audio service and shown. A failed load falls back
 * to expanding the playlist from resources, and an expansion result or expansion error clears the
 * refresh spinner that expandPlaylist started.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts from the playlist manager.
 */
public class Podcast4740$PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast4740 podcast;

    public Podcast4740$PlaylistManagerReceiver(Podcast4740 activity) {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        if ("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        	// autoPlay is decided against the activity's previous playlist, before it is replaced
        	// below; it becomes true only when the service is bound and either has no playlist or
        	// holds the same one, so a service playing another list is left alone.
        	final Playlist current = podcast.playlist;
        	boolean autoPlay = false;
        	if (podcast.audioService != null) {
        		final Playlist playerPlaylist = podcast.audioService.getPlaylist();
        		if (playerPlaylist == null || playerPlaylist.isSamePlaylist(current)) {
        			// we weren't playing anything before, or we were playing this playlist
        			autoPlay = true;
        		}
        	}

        	RepeatMode repeatMode = RepeatMode.OFF;
        	ShuffleMode shuffleMode = podcast.currentShuffleMode();

        	// The manager hands its result back through this static slot, not through the
        	// broadcast's extras; if the slot is null nothing on screen changes.
        	Playlist playlist = Podcast4740_PlaylistManager.getCurrentPlaylist();
        	if (playlist != null) {
        		podcast.playlist = playlist;
        		podcast.playlist.setRepeatMode(repeatMode);
        		podcast.playlist.setShuffleMode(shuffleMode);

        		Podcast4740.syncServicePlaylist(podcast, podcast.playlist);
        		Podcast4740.showPlaylist(podcast, podcast.getListView());
        		// Only the load path saves here; the expand request already sets
        		// SAVE_AFTER_EXPANDING.
        		podcast.savePlaylist();
                if (autoPlay) {
                	// audioService is non-null at this point because autoPlay can only become true
                	// inside the null check above.
                	podcast.audioService.setPlaylist(podcast.playlist);
                	podcast.audioService.refresh();
                }
        		podcast.invalidateOptionsMenu();
        	}
        } else if ("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	podcast.expandPlaylist();
        } else if ("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	final Playlist current = podcast.playlist;
        	boolean autoPlay = false;
        	if (podcast.audioService != null) {
        		final Playlist playerPlaylist = podcast.audioService.getPlaylist();
        		if (playerPlaylist == null || playerPlaylist.isSamePlaylist(current)) {
        			// we weren't playing anything before, or we were playing this playlist
        			autoPlay = true;
        		}
        	}

        	RepeatMode repeatMode = RepeatMode.OFF;
        	ShuffleMode shuffleMode = podcast.currentShuffleMode();

        	Playlist playlist = Podcast4740_PlaylistManager.getCurrentPlaylist();
        	if (playlist != null) {
        		podcast.playlist = playlist;
        		podcast.playlist.setRepeatMode(repeatMode);
        		podcast.playlist.setShuffleMode(shuffleMode);

        		Podcast4740.syncServicePlaylist(podcast, podcast.playlist);
        		Podcast4740.showPlaylist(podcast, podcast.getListView());
                if (autoPlay) {
                	podcast.audioService.setPlaylist(podcast.playlist);
                	podcast.audioService.refresh();
                }
        		podcast.invalidateOptionsMenu();
        	}
        	// The spinner is hidden even when no playlist came back, so an expansion with no
        	// result does not leave it running.
        	podcast.hideRefreshProgress();
        } else if ("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// nothing to do
        } else if ("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.ERROR".equals(action)) {
        	final String statusString = i.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS");
            if (statusString != null) {
            	// valueOf throws IllegalArgumentException unless the extra is exactly the name of
            	// a PlaylistStatus constant.
            	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            	switch (status) {
            	case ERROR_EXPANDING:
            		podcast.hideRefreshProgress();
            		break;
            	default:
            		break;
            	}
            }
        }
    }
}
