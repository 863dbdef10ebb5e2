/*
 * Reacts to audio cache broadcasts by refreshing the episode screen it was constructed with.
 * onReceive dispatches on the intent action. Except for the cache-file load, every branch first
 * requires the broadcast's URI extra to be non-empty and equal to the episode's getCurrentUri(),
 * so events for other tracks are dropped. Handling reads and writes the activity's package-visible
 * fields (downloadProgress, audioCacheService, audioService, playlist, handler, currentTrack) and
 * calls its update methods. The activity registers this receiver in onStart and unregisters it in
 * onStop, so it only runs between those calls.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Defines what happens in response to Intents broadcast by the audio cache service.
 */
public class Podcast4745_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose views, service handles and track index each broadcast updates; fixed at
	 * construction.
	 */
	final Podcast4745_Episode episode;

	public Podcast4745_Episode$AudioCacheServiceReceiver(final Podcast4745_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Only the cache file name the activity saves under in onStop triggers a menu refresh;
		// loads of any other file name are ignored.
		if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
			if (filename != null && filename.equals("Podcast4745_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			// The non-empty check matters because getCurrentUri() returns "" when there is no
			// playlist or item, and an empty extra would otherwise match it.
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				// The progress bar is found lazily and kept in the activity field; the layout may
				// lack it, hence the second null check before hiding it.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
				// The activity's download-and-play intent puts true here; when the extra is absent
				// it defaults to false and the track is only marked downloaded.
				boolean isAutoPlay = intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
				if (isAutoPlay) {
					Intent playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY",
							null, episode.getApplicationContext(),
							AudioService.class);
					episode.updateStatusText(CacheStatus.PLAYING);
					// Cache status is recorded only when the cache service is bound and a playlist
					// exists; from is already known to be non-null at this point.
					if (from != null && episode.audioCacheService != null && episode.playlist != null) {
						int position = -1;
						if (episode.audioService != null) {
							position = episode.audioService.getPosition();
						}
						// position stays -1 when no audio service is bound (or the service reports
						// -1); then only the status is set, otherwise updateStatus is also given
						// the position.
						if (position != -1) {
							episode.audioCacheService.updateStatus(from, position, CacheStatus.PLAYING);
						} else {
							episode.audioCacheService.setStatus(from, CacheStatus.PLAYING);
						}
					}
					// The play intent carries the shown track index and the same player type the
					// activity uses in its own play intents; startAndBindService starts the
					// service and binds to it if not yet bound.
					playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE",
							2);
					episode.startAndBindService(playIntent);
				} else {
					// Without autoplay the same cache bookkeeping runs, with DOWNLOADED in place
					// of PLAYING.
					episode.updateStatusText(CacheStatus.DOWNLOADED);
					if (from != null && episode.audioCacheService != null && episode.playlist != null) {
						int position = -1;
						if (episode.audioService != null) {
							position = episode.audioService.getPosition();
						}
						if (position != -1) {
							episode.audioCacheService.updateStatus(from, position, CacheStatus.DOWNLOADED);
						} else {
							episode.audioCacheService.setStatus(from, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				episode.showStatus(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// The runnable is given this receiver and is posted to the activity's handler
					// to run 4500 ms later, so the deleted message shows at least that long.
					episode.handler.postDelayed(new ResetStatusRunnable(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				episode.updateStatusText(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
				// A non-empty message from the service is wrapped in the error format string;
				// otherwise the generic ERROR label is shown via updateStatusText.
				if (message != null && message.length() > 0) {
					episode.showStatus(context.getString(R.string.error_message, message));
				} else {
					episode.updateStatusText(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This action carries the track URI in the FILE extra rather than FROM_URI.
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				String statusValue = intent.getStringExtra("teldedor.burmeseradio.extra.STATUS");
				if (statusValue != null) {
					// valueOf needs the exact name of a CacheStatus constant; any other string
					// throws IllegalArgumentException out of onReceive.
					CacheStatus status = CacheStatus.valueOf(statusValue);
					episode.updateStatusText(status);
					episode.updateMenuItems();
				}
			}
		}
	}
}
