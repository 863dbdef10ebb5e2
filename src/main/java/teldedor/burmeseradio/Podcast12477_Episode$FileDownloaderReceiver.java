/*
 * Shows download progress from the file downloader for the item the episode screen currently
 * shows. Progress broadcasts write either an "x of y" message or a plain byte count, and drive a
 * progress bar when the total size is known. Cancel and error broadcasts reset the status and hide
 * that bar. Each handled branch ends by refreshing the download-related menu items, and broadcasts
 * for any other URI are ignored.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Listen for events from the FileDownloader.
 */
public class Podcast12477_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The activity whose status text, progress bar and menu are updated.
	 */
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$FileDownloaderReceiver(
			Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS"
				.equals(action)) {
			// update the progress
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// progress
					long progress = intent
							.getLongExtra(
									"teldedor.burmeseradio.extra.PROGRESS_BYTES",
									0L);
					// A total of 0, from a missing extra or an unknown length, selects the
					// text-only message below.
					long total = intent
							.getLongExtra(
									"teldedor.burmeseradio.extra.TOTAL_BYTES",
									0L);
					// update the progress or improvise
					if (total > 0) {
						// progress bar and text
						episode.setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both counts go through the same conversion to int, because ProgressBar
						// takes int values while the extras are longs.
						int progressScaled = TimeFormatter.toProgressValue(progress);
						int totalScaled = TimeFormatter.toProgressValue(total);

						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalScaled);
							episode.downloadProgress
									.setProgress(progressScaled);
							// The bar hides itself once progress reaches the total; for example,
							// 1000 of 1000 bytes gives equal scaled values and sets GONE.
							episode.downloadProgress
									.setVisibility(progressScaled < totalScaled ? View.VISIBLE
											: View.GONE);
						}
					} else {
						// text only
						episode.setStatusMessage(TimeFormatter.formatBytes(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					// This runs on every progress tick, including when the total is unknown;
					// updateOptionsMenu only invalidates the menu when some visibility actually
					// changes.
					episode.updateOptionsMenu();
				}
			}
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			// download cancelled so reset the status
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// reset status
					episode.showStatus(CacheStatus.CANCELLED);

					// The same lazy lookup as in the progress branch; if the layout has no bar,
					// hiding is skipped.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateOptionsMenu();
				}
			}
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR"
				.equals(action)) {
			// download error
			String uri = intent
					.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// error
					String msg = intent
							.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					// A non-empty message is formatted into error_message; otherwise the generic
					// ERROR label is shown.
					if (msg != null && msg.length() > 0) {
						episode.setStatusMessage(context
								.getString(R.string.error_message, msg));
					} else {
						// no message
						episode.showStatus(CacheStatus.ERROR);
					}

					// The bar is hidden on error so a partial progress value does not stay on
					// screen.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateOptionsMenu();
				}
			}
		}
	}
}
