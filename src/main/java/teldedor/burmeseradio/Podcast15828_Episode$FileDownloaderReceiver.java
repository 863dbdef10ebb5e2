/*
 * Turns file downloader broadcasts about the episode's current URI into status text, download
 * progress bar state and options menu updates. Progress shows "x of y" when a total size is known
 * and only the byte count otherwise. Cancel and error both hide the bar and refresh the menu, and
 * an error shows the sender's message when one is given.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Updates item status from intents from <code>FileDownloader</code>.
 */
public class Podcast15828_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	final Podcast15828_Episode episode;
	
	public Podcast15828_Episode$FileDownloaderReceiver(Podcast15828_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		final String action = intent.getAction();

		if ("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
			
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				
				if (fromUri.equals(episode.getCurrentUri())) {
					
					long bytes = intent.getLongExtra("teldedor.burmeseradio.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("teldedor.burmeseradio.extra.TOTAL_BYTES", 0);
					
					// A total of 0 or less means the size is unknown, so the text shows the byte
					// count alone and the bar is left untouched.
					if (totalBytes > 0) {
						
						episode.setStatusText(TimeFormatter.formatDownloadProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// ProgressBar takes int max and progress values, so both long counts go
						// through TimeFormatter.toProgressValue first.
						int p = TimeFormatter.toProgressValue(bytes);
						int t = TimeFormatter.toProgressValue(totalBytes);
						
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						
						if (episode.downloadProgress != null) {
							
							episode.downloadProgress.setMax(t);
							episode.downloadProgress.setProgress(p);
							// The bar hides itself once progress reaches max: p = 50 and t = 100
							// show it, while p = t = 100 hides it.
							episode.downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
						}
						
					} else {
						episode.setStatusText(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					// The menu is refreshed on every progress event, so the download, cancel and
					// delete items follow the cache status.
					episode.updateOptionsMenu();
				}
			}
			
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
			
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {
					
					Podcast15828_Episode.showStatus(episode, CacheStatus.CANCELLED);
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateOptionsMenu();
				}
			}
			
		} else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action)) {
			
			String fromUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				if (fromUri.equals(episode.getCurrentUri())) {
					
					final String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					// A missing or empty error text falls back to the ERROR status label.
					if (message != null && message.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						Podcast15828_Episode.showStatus(episode, CacheStatus.ERROR);
					}
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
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
