/*
 * Relays download progress, cancellation and errors from the file downloader to the episode
 * screen. It acts only when FROM_URI equals the episode's current URI. Progress updates the status
 * text and the shared download progress bar, while cancel and error hide the bar. Every handled
 * event ends with updateMenuItems, so the download, cancel and delete items match the new state.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast5219_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast5219_Episode episode;
	
	public Podcast5219_Episode$FileDownloaderReceiver(Podcast5219_Episode instance) {
		episode = instance;
	}
	
	@Override
	public void onReceive(Context paramContext, Intent intent) {
		String action = intent.getAction();
		if ("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					long downloadedBytes = intent.getLongExtra("teldedor.burmeseradio.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("teldedor.burmeseradio.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the downloaded amount is
					// shown and the bar is left as it is.
					if (totalBytes > 0) {
						episode.showStatus(TimeFormatter.formatDownloadProgress(paramContext, downloadedBytes, totalBytes, paramContext.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion, because ProgressBar
						// takes ints while the extras are longs.
						int progress = TimeFormatter.toProgressValue(downloadedBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);
						if (episode.downloadProgress == null)
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(total);
							episode.downloadProgress.setProgress(progress);
							// The bar hides itself once the converted progress reaches the
							// converted total, for example when all bytes of the file have
							// arrived.
							episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						episode.showStatus(TimeFormatter.formatBytes(paramContext, downloadedBytes, paramContext.getString(R.string.downloading_x_bytesize)));					
					}
					episode.updateMenuItems();
				}
			}
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.updateStatusText(CacheStatus.CANCELLED);
					// Looks up the shared bar lazily, as the cache receiver does, so either
					// receiver may be the first to cache it.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null)
						episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
				}
			}
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					// A service message is wrapped in error_message when present; a missing or
					// empty one falls back to the ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
						episode.showStatus(paramContext.getString(R.string.error_message, errorMessage));
					else
						episode.updateStatusText(CacheStatus.ERROR);
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null)
						episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
				}
			}
		}
	}
}
