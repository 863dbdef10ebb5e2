/*
 * Reacts to broadcasts from the audio cache service on behalf of the episode screen passed to its
 * constructor. Each action is matched by its exact string. Except for LOADED, which checks a cache
 * file name, an action is applied only when the broadcast's URI equals the episode's current URI,
 * so news about other episodes is ignored. Matching broadcasts update the status text, the
 * download progress bar and the options menu. A finished download either starts playback or
 * records DOWNLOADED in the cache service.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Updates item status from intents from <code>AudioCacheService</code>.
 */
public class Podcast15828_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Activity whose views and service fields this receiver reads and writes directly; it is set
	 * once in the constructor.
	 */
	final Podcast15828_Episode episode;
	
	public Podcast15828_Episode$AudioCacheServiceReceiver(Podcast15828_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		final String action = intent.getAction();
		
		if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
			
			String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
			if (filename != null) {

				// Only a load of this podcast's cache file refreshes the menu; it is the same file
				// name the activity saves to in onStop.
				if (filename.equals("Podcast15828_cache.dat")) {
					episode.updateOptionsMenu();
				}
			}
			
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {

			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			// getCurrentUri returns an empty string when no item is shown, and the length check
			// here keeps a missing or empty extra from matching that.
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {
					episode.updateOptionsMenu();
				}
			}

		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {

					// The progress bar is looked up lazily and cached on the activity; a layout
					// without it leaves the field null, and the hide below is skipped.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateOptionsMenu();

					// AUTOPLAY defaults to false, so a download started without the extra only
					// marks the item as downloaded.
					final boolean autoPlay = intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
					if (autoPlay) {
						
						final Intent audioIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						Podcast15828_Episode.showStatus(episode, CacheStatus.PLAYING);

						// Same logic as Podcast15828_Episode.saveCacheStatus: a known player
						// position is stored along with the status, while a position of -1 or an
						// unbound audio service stores the status alone.
						if (fromUri != null && episode.cacheService != null && episode.playlist != null) {

							int position = -1;
							if (episode.audioService != null) {
								position = episode.audioService.getPosition();
							}
							
							if (position != -1) {
								episode.cacheService.updateStatus(fromUri, position, CacheStatus.PLAYING);
							} else {
								episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
							}
						}
				
						audioIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", episode.trackIndex);
						// Player type 2 is the value AudioServiceReceiver requires in
						// STATE_CHANGED broadcasts before it treats playback as this screen's.
						audioIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
				
						// startAudio starts the service and binds to it only if it is not bound
						// yet; otherwise it just refreshes the seek bar.
						Podcast15828_Episode.startAudio(episode, audioIntent);
						
					} else {
						
						// Without autoplay the item is marked DOWNLOADED on screen and, when the
						// services and playlist are there, in the cache.
						Podcast15828_Episode.showStatus(episode, CacheStatus.DOWNLOADED);
						
						if (fromUri != null && episode.cacheService != null && episode.playlist != null) {

							int position = -1;
							if (episode.audioService != null) {
								position = episode.audioService.getPosition();
							}
							
							if (position != -1) {
								episode.cacheService.updateStatus(fromUri, position, CacheStatus.DOWNLOADED);
							} else {
								episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
			
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {
					
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// Runs a StatusClearer on the activity's handler 4500 ms after the deleted
						// text is shown.
						episode.handler.postDelayed(new StatusClearer(Podcast15828_Episode$AudioCacheServiceReceiver.this), 4500);
					}
					
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
			
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {
					
					Podcast15828_Episode.showStatus(episode, CacheStatus.CANCELLED);
					episode.updateOptionsMenu();
				}
			}

		} else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {

			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {
					
					final String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label.
					if (message != null && message.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						Podcast15828_Episode.showStatus(episode, CacheStatus.ERROR);
					}
					
					episode.updateOptionsMenu();
				}
			}
			
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

			// STATUS_CHANGE carries the URI under the FILE extra, not FROM_URI.
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {

					String statusCode = intent.getStringExtra("teldedor.burmeseradio.extra.STATUS");
					if (statusCode != null) {

						// STATUS must be the exact name of a CacheStatus constant; any other text
						// makes valueOf throw IllegalArgumentException.
						CacheStatus status = CacheStatus.valueOf(statusCode);
						Podcast15828_Episode.showStatus(episode, status);
						
						episode.updateOptionsMenu();
					}
				}
			}
		}
	}
}
