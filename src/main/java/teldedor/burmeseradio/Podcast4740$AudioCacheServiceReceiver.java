/*
 * Reacts to the audio cache service's broadcasts on behalf of the list activity that owns it.
 * Status changes redraw the list. Finished or already-cached downloads may start playback.
 * Deletions and errors raise toasts, and a loaded cache index triggers a playlist reload. The
 * activity creates and registers it in onStart and unregisters it in onStop, so it only acts
 * between those calls. It reads the activity's playlist, audio service and list adapter fields
 * directly, and any of them may be null when a broadcast arrives.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast4740$AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast4740 podcast;

    public Podcast4740$AudioCacheServiceReceiver(Podcast4740 activity) {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        	// The adapter stays null until updateList first installs one, so a status change that
        	// arrives earlier is ignored.
        	BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
        } else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
        		|| "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        	final String itemUri = i.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if (itemUri != null && itemUri.length() > 0) {
            	// A download only matters here if its URI is in the playlist on screen; -1 also
            	// covers the case where no playlist has been loaded yet.
            	int index = -1;
            	if (podcast.playlist != null) {
            		index = podcast.playlist.indexOfUri(itemUri);
            	}
            	if (index != -1) {
                	boolean autoPlay = i.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);

                	// AUTOPLAY is true for the "download and play" context-menu action and false
                	// for a plain download, which is then left unplayed.
                	if (autoPlay) {
                		if (podcast.audioService != null) {
                    		podcast.audioService.setPlaylist(podcast.playlist);
                			podcast.audioService.refresh();
                			podcast.audioService.setActive(true);
                		}

    		        	// The PLAY intent is sent even when no service is bound yet;
    		        	// startAudioService then binds it, and skips the bind if one is already
    		        	// done or pending.
    		        	final Intent startPlaylistIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null,
    		        			podcast, AudioService.class);
    		        	startPlaylistIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", index);
    		        	startPlaylistIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
    		        	podcast.startService(startPlaylistIntent);
                		podcast.startAudioService();
                	}
            	}
            }
        } else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
        	final String itemUri = i.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if (itemUri != null && itemUri.length() > 0) {
            	boolean show = false;
            	final Playlist playlist = podcast.playlist;
            	if (playlist != null) {
            		int index = playlist.indexOfUri(itemUri);
                	if (index != -1) {
                		show = true;
                	}
            	}
            	if (show) {
            		Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            	}
            }
        } else if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
        	final String filename = i.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            // Only the cache's own index file counts; LOADED broadcasts naming any other file are
            // ignored.
            if (filename != null && filename.equals("Podcast4740_cache.dat")) {
                Podcast4740.startPlaylistLoad(podcast);
            	BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
        } else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
        	// nothing to do
        } else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
        	final String errorMessage = i.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
        		Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
