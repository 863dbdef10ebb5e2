/*
 * Turns file downloader broadcasts into progress, cancel and error feedback on the episode screen.
 * Each broadcast is acted on only when its FROM_URI extra equals the URI of the shown track, and
 * each handled case ends with updateMenuItems, so the download, cancel and delete items follow the
 * download state.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast9926_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast9926_Episode episode;

    public Podcast9926_Episode$FileDownloaderReceiver(Podcast9926_Episode context) {
        this.episode = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String uri;
        if("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
                long downloadedTotalBytes = intent.getLongExtra("teldedor.burmeseradio.extra.PROGRESS_BYTES", 0L);
                long totalTotalBytes = intent.getLongExtra("teldedor.burmeseradio.extra.TOTAL_BYTES", 0L);
                // A positive total means the length is known, so the text reads "x of y" and the
                // bar is sized. For example, 500 000 of 1 000 000 bytes shows the bar at half.
                // With total 0 only the downloaded byte count is shown and the bar is left as it
                // is.
                if(totalTotalBytes > 0L) {
                    this.episode.setStatusText(TimeFormatter.formatDownloadProgress(context, downloadedTotalBytes, totalTotalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    this.episode.updateDownloadProgress(TimeFormatter.toProgressValue(downloadedTotalBytes), TimeFormatter.toProgressValue(totalTotalBytes));
                } else {
                    this.episode.setStatusText(TimeFormatter.formatBytes(context, downloadedTotalBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                this.episode.updateMenuItems();
            }
        } else if("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
                // Cancelling hides the progress bar, so a partial bar does not stay on screen.
                this.episode.setStatus(CacheStatus.CANCELLED);
                this.episode.hideDownloadProgress();
                this.episode.updateMenuItems();
            }
        } else if("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
                // A non-empty error message is shown through error_message; otherwise the generic
                // ERROR label is shown.
                if(errorMessage != null && errorMessage.length() > 0) {
                    this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                } else {
                    this.episode.setStatus(CacheStatus.ERROR);
                }

                this.episode.hideDownloadProgress();
                this.episode.updateMenuItems();
            }
        }

    }
}
