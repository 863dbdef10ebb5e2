/*
 * Turns file downloader broadcasts for the episode's current track into status text, a download
 * progress bar and menu updates. Each handled action first requires the FROM_URI extra to be
 * non-empty and equal to the episode's getCurrentUri(). Progress events show byte counts and, when
 * the total is known, size the progress bar; cancellation and errors hide the bar, and all three
 * refresh the options menu through updateMenuItems.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Defines what happens in response to Intents broadcast by the file
 * downloader service.
 */
public class Podcast4745_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	/**
	 * The activity whose status text, progress bar and menu each broadcast updates.
	 */
	final Podcast4745_Episode episode;

	public Podcast4745_Episode$FileDownloaderReceiver(final Podcast4745_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				long progress = intent.getLongExtra("teldedor.burmeseradio.extra.PROGRESS_BYTES", 0);
				long size = intent.getLongExtra("teldedor.burmeseradio.extra.TOTAL_BYTES", 0);
				// A size of 0, the default when the extra is missing, means the total is unknown,
				// so only the downloaded amount is shown and the bar is left untouched.
				if (size > 0) {
					episode.showStatus(TimeFormatter.formatDownloadProgress(context, progress,
							size, context.getString(R.string.downloading_x_of_y_bytesize)));
					// ProgressBar takes int values, so both byte counts are converted with
					// toProgressValue before use.
					int kiloProgress = TimeFormatter.toProgressValue(progress);
					// Both counts go through the same conversion so the bar's max and progress
					// stay on one scale.
					int kiloSize = TimeFormatter.toProgressValue(size);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(kiloSize);
						episode.downloadProgress.setProgress(kiloProgress);
						// The bar hides itself once progress reaches the maximum, e.g. equal
						// converted values; while below it stays visible.
						episode.downloadProgress.setVisibility(kiloProgress < kiloSize ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.showStatus(TimeFormatter.formatBytes(context, progress,
							context.getString(R.string.downloading_x_bytesize)));
				}
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				// A cancelled download shows the CANCELLED label and hides the bar so stale
				// progress does not remain.
				episode.updateStatusText(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
				// A non-empty service message is shown inside the error format string; otherwise
				// the generic ERROR label.
				if (message != null && message.length() > 0) {
					episode.showStatus(context.getString(R.string.error_message, message));
				} else {
					episode.updateStatusText(CacheStatus.ERROR);
				}
				// The bar is hidden on error so a partial progress value does not stay on screen.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		}
	}
}
