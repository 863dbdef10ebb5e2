/*
 * Listens for the audio cache service's broadcasts on behalf of the podcast list activity it was
 * built with, and applies each one to that activity. Status changes and a load of this list's
 * cache file redraw the list. A download that finished or was already cached can start playback of
 * the matching track. Deleting a track of the current playlist, or a cache error, is reported in a
 * long toast. The activity registers it in onStart and unregisters it in onStop.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast4745$AudioCacheServiceReceiver extends BroadcastReceiver {
    	/**
    	 * The activity whose adapter, playlist and audio service every branch reads; it is set
    	 * once in the constructor.
    	 */
    	final Podcast4745 activity;
    	
    	public Podcast4745$AudioCacheServiceReceiver(Podcast4745 activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			Podcast4745.isUserInitiated();
			String action = intent.getAction();
			// Any change in a file's cache status redraws the list so the row indicators follow
			// it; with no adapter yet there is nothing to redraw.
			if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// FROM_URI holds the track URI, which is matched against the playlist by URI; no
				// playlist or no match leaves trackIndex at -1, and nothing plays.
				String fileName = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
				boolean autoPlay = false;
				if (fileName != null && fileName.length() > 0) {
					int trackIndex = -1;
					if (this.activity.playlist != null) {
						trackIndex = this.activity.playlist.indexOfUri(fileName);
					}
					if (trackIndex != -1) {
						autoPlay = intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
						if (autoPlay) {
							// A bound service first gets this playlist so that TRACK_INDEX below
							// indexes the right list; a service that is not bound yet is still
							// started by the intent and then bound.
							if (this.activity.audioService != null) {
								this.activity.audioService.setPlaylist(this.activity.playlist);
								this.activity.audioService.refresh();
								this.activity.audioService.setActive(Podcast4745.isUserInitiated());
							}
							Intent startServiceIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.activity, AudioService.class);
							startServiceIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
							startServiceIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
							this.activity.startService(startServiceIntent);
							this.activity.bindAudioService();
						}
					}
				}
			} else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && this.activity.playlist != null) {
					int index = this.activity.playlist.indexOfUri(fileName);
					if (index != -1) {
						Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
				if (fileName != null) {
					// Only a load of Podcast4745_cache.dat starts the cache loader task and
					// redraws the list; loads of other files are ignored.
					if (fileName.equals("Podcast4745_cache.dat")) {
						Podcast4745.startCacheLoader(this.activity);
						BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
				// A missing or empty message shows nothing.
				if (message != null && message.length() > 0) {
					Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
				}
			}
		}
    	
    }
