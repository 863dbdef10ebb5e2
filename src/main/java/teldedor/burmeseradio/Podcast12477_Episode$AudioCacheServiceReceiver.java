/*
 * Reacts to broadcasts from the audio cache by refreshing the episode screen, but only when a
 * broadcast concerns the item that screen currently shows. Most branches read a FROM_URI extra and
 * compare it with episode.getCurrentUri(); LOADED checks a cache file name instead, and
 * STATUS_CHANGE reads a FILE extra. When a download finishes, or the item is already cached, it
 * hides the download progress bar and records a PLAYING or DOWNLOADED status in the bound cache
 * service, with the player's position when a player is bound. If AUTOPLAY was requested, it also
 * starts the audio service on the current track. It reads and writes the episode's package-visible
 * fields directly, so it relies on onReceive running on the activity's main thread, as it does for
 * a receiver registered without a handler.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Listen for events from the AudioCacheService.
 */
public class Podcast12477_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity that every branch updates; it is set once in the constructor and never
	 * replaced.
	 */
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$AudioCacheServiceReceiver(
			Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The constant comes first in each comparison, so a null action falls through every branch
		// without an exception.
		if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED"
				.equals(action)) {
			// cache was loaded
			String filename = intent
					.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
			// Only a load of the file name that the episode screen saves its cache under refreshes
			// the menu; loads of any other file are ignored.
			if (filename != null
					&& filename
					.equals("Podcast12477_cache.dat")) {

				// update the current view
				episode.updateOptionsMenu();
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING"
				.equals(action)) {
			// downloading a item
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			// An empty URI is rejected before the comparison because getCurrentUri() itself
			// returns an empty string when no track is selected, so the equality test alone would
			// match it.
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// update the current view
					episode.updateOptionsMenu();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED"
				.equals(action)
				|| "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE"
				.equals(action)) {
			// done downloading
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// The bar is looked up lazily and kept on the episode; if the layout has no
					// such view, the reference stays null and hiding is skipped.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					// update the current view
					episode.updateOptionsMenu();

					// AUTOPLAY defaults to false when the extra is absent, so a plain download
					// only marks the item as ready to play.
					if (intent
							.getBooleanExtra(
									"teldedor.burmeseradio.extra.AUTOPLAY", false)) {
						// if autoplay set, auto-launch the player service
						Intent startIntent = new Intent(
								"teldedor.burmeseradio.audio.action.PLAY",
								null, episode.getApplicationContext(),
								AudioService.class);

						// show playing status
						episode.showStatus(CacheStatus.PLAYING);

						// uri is already known to be non-null here; the status write also needs a
						// bound cache service and a loaded playlist, otherwise only the on-screen
						// label changes.
						if (uri != null && episode.cacheService != null
								&& episode.playlist != null) {

							// -1 stands for no bound player, and then setStatus stores the status
							// alone. With a bound player, its current position (even 0) is stored
							// together with the status through updateStatus.
							int seekPos = -1;
							if (episode.audioService != null) {
								seekPos = episode.audioService
										.getPosition();
							}

							if (seekPos != -1) {
								episode.cacheService.updateStatus(uri,
										seekPos, CacheStatus.PLAYING);
							} else {
								episode.cacheService.setStatus(uri,
										CacheStatus.PLAYING);
							}
						}

						// Player type 2 is the value the episode sends on every PLAY and START
						// intent, and the audio-service receiver only accepts state broadcasts
						// that carry 2.
						startIntent.putExtra(
								"teldedor.burmeseradio.extra.TRACK_INDEX",
								episode.currentTrack);
						startIntent
								.putExtra(
										"teldedor.burmeseradio.extra.PLAYER_TYPE",
										2);

						// Going through the episode also binds to the player when it is not yet
						// bound, or resyncs the seek bar and buttons when it is.
						episode.startAudioService(startIntent);
					} else {
						// not autoplay, set status as ready to play
						episode.showStatus(CacheStatus.DOWNLOADED);

						if (uri != null && episode.cacheService != null
								&& episode.playlist != null) {

							int seekPos = -1;
							if (episode.audioService != null) {
								seekPos = episode.audioService
										.getPosition();
							}

							if (seekPos != -1) {
								episode.cacheService.updateStatus(uri,
										seekPos,
										CacheStatus.DOWNLOADED);
							} else {
								episode.cacheService.setStatus(uri,
										CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED"
				.equals(action)) {
			// deleted an item
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// update the current view
					episode.setStatusMessage(context
							.getString(R.string.status_deleted));
					// The deleted message stays up for 4500 ms, then a StatusResetTask built from
					// this receiver runs on the activity's UI handler.
					if (episode.handler != null) {
						episode.handler
								.postDelayed(new StatusResetTask(this), 4500);
					}

					Toast.makeText(
							episode,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED"
				.equals(action)) {
			// cancelled download
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// update the current view
					episode.showStatus(CacheStatus.CANCELLED);
					episode.updateOptionsMenu();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR"
				.equals(action)) {
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// update the current view
					String msg = intent
							.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					// A non-empty error text from the service is shown through the error_message
					// format string; an empty or missing one falls back to the generic ERROR
					// label.
					if (msg != null && msg.length() > 0) {
						episode.setStatusMessage(context
								.getString(R.string.error_message,
										msg));
					} else {
						// no message
						episode.showStatus(CacheStatus.ERROR);
					}
					episode.updateOptionsMenu();
				}
			}
		} else if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action)) {
			// status change
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FILE");
			// Unlike the other branches, this one takes the item's URI from the FILE extra.
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					String statusStr = intent
							.getStringExtra("teldedor.burmeseradio.extra.STATUS");
					if (statusStr != null) {
						// valueOf needs the exact name of a CacheStatus constant and throws
						// IllegalArgumentException for any other string.
						CacheStatus status = CacheStatus
								.valueOf(statusStr);
						episode.showStatus(status);
						episode.updateOptionsMenu();
					}
				}
			}
		}
	}
}
