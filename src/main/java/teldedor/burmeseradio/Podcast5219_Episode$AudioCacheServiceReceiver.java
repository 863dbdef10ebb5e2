/*
 * Reacts to broadcasts from the audio cache service by refreshing the episode screen it was built
 * with. Most branches read the FROM_URI extra and act only when it equals episode.getCurrentUri(),
 * so events about other episodes are ignored. LOADED instead checks a fixed cache file name, and
 * STATUS_CHANGE reads the FILE extra. Handlers update the status line, menu visibility and
 * download progress bar through the episode's package-visible fields and methods. A finished
 * download with AUTOPLAY set starts playback by sending a PLAY intent through
 * episode.startAudioService.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast5219_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose views and service fields every handler reads and writes; it is set once in
	 * the constructor.
	 */
	final Podcast5219_Episode episode;
	
	public Podcast5219_Episode$AudioCacheServiceReceiver(Podcast5219_Episode instance) {
		episode = instance;
	}
	
	@Override
	public void onReceive(Context paramContext, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
			// Matches only the file name the activity passes to saveCache in onStop, so loading
			// any other cache file changes nothing here.
			if (filename != null && filename.equals("Podcast5219_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			// The length check stops an empty extra from matching getCurrentUri, which returns ""
			// when no item is selected.
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.updateMenuItems();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					// The progress bar reference is looked up lazily and cached on the activity,
					// so this handler and the file downloader receiver share one lookup.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateMenuItems();
					boolean autoPlay = intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);

					// Without autoplay the item is only marked DOWNLOADED; with autoplay the
					// status becomes PLAYING and playback starts at once.
					if (!autoPlay) {
						episode.updateStatusText(CacheStatus.DOWNLOADED);
						if (fromUri != null && episode.cacheService != null && episode.playlist != null) {
							int pos = -1;
							// pos stays -1 when no audio service is bound, or when getPosition
							// itself returns -1. In that case setStatus records only the status;
							// otherwise updateStatus also gets the current position.
							if (episode.audioService != null)
								pos = episode.audioService.getPosition();
							if (pos != -1)
								episode.cacheService.updateStatus(fromUri, pos, CacheStatus.DOWNLOADED);
							else
								episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					} else {
						Intent play = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.updateStatusText(CacheStatus.PLAYING);
						if (fromUri != null && episode.cacheService != null && episode.playlist != null) {
							int pos = -1;
							if (episode.audioService != null)
								pos = episode.audioService.getPosition();
							if (pos != -1)
								episode.cacheService.updateStatus(fromUri, pos, CacheStatus.PLAYING);
							else
								episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
						}
						// The track index comes from the activity, not from the broadcast, so the
						// track on screen is the one that plays.
						play.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", episode.trackIndex);
						play.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);								
						episode.startAudioService(play);								
					}
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.showStatus(paramContext.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// Shows the deleted notice now and schedules a StatusResetRunnable on the
						// activity's handler to run 4500 ms later. The toast repeats the notice.
						episode.handler.postDelayed(new StatusResetRunnable(this), 4500);
					}					
					Toast.makeText(episode, paramContext.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.updateStatusText(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown inside the error_message
					// string; a missing or empty one falls back to the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
						episode.showStatus(paramContext.getString(R.string.error_message, errorMessage));
					else
						episode.updateStatusText(CacheStatus.ERROR);
					episode.updateMenuItems();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Unlike the other cache events, this one names the item in the FILE extra. It is
			// compared with the current URI directly, and an empty value never matches.
			String file = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
			if (file != null && file.length() > 0) {
				if (file.equals(episode.getCurrentUri())) {
					String statusStr = intent.getStringExtra("teldedor.burmeseradio.extra.STATUS");
					if (statusStr != null) {
						// valueOf needs the exact name of a CacheStatus constant; any other string
						// throws IllegalArgumentException out of onReceive.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						episode.updateStatusText(status);
						episode.updateMenuItems();
					}
				}
			}
		}
	}
}
