/*
 * Shows FileDownloader progress, cancellation and errors for the episode on screen. Each branch
 * compares the FROM_URI extra with getCurrentUri() and skips broadcasts about other files.
 * Progress updates the status text and a determinate bar, which is hidden once the converted
 * progress reaches the converted total. Cancellation and errors set the status and hide the bar.
 * Every handled broadcast ends by refreshing the download, cancel and delete menu items.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast15827_Episode$FileDownloaderReceiver extends BroadcastReceiver {
   final Podcast15827_Episode episode;

   public Podcast15827_Episode$FileDownloaderReceiver(Podcast15827_Episode episode) {
      super();
      this.episode = episode;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            long progressBytes = intent.getLongExtra("teldedor.burmeseradio.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("teldedor.burmeseradio.extra.TOTAL_BYTES", 0L);
            // A total of 0, which is also the default when the extra is missing, switches to a
            // message that shows only the byte count and leaves the bar alone.
            if (totalBytes > 0L) {
               this.episode.setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
               // Both counts are long but ProgressBar takes int values, so each goes through
               // toProgressValue before it is used as progress or max.
               int progress = TimeFormatter.toProgressValue(progressBytes);
               int max = TimeFormatter.toProgressValue(totalBytes);
               if (this.episode.downloadProgress == null) {
                  this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
               }

               if (this.episode.downloadProgress != null) {
                  this.episode.downloadProgress.setMax(max);
                  this.episode.downloadProgress.setProgress(progress);
                  int visibility;
                  // For example, a progress of 512 against a max of 1024 keeps the bar VISIBLE,
                  // while 1024 of 1024 sets it to GONE.
                  if (progress < max) {
                     visibility = View.VISIBLE;
                  } else {
                     visibility = View.GONE;
                  }

                  this.episode.downloadProgress.setVisibility(visibility);
               }
            } else {
               // Without a total only the bytes received so far are shown, and the bar keeps
               // whatever visibility it had.
               this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
            }

            this.episode.updateMenuItems();
         }
      } else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            this.episode.updateStatusText(CacheStatus.CANCELLED);
            // The bar is looked up once and kept on the activity; if the layout lacks
            // download_progress it stays null and hiding is skipped.
            if (this.episode.downloadProgress == null) {
               this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
            }

            if (this.episode.downloadProgress != null) {
               this.episode.downloadProgress.setVisibility(View.GONE);
            }

            this.episode.updateMenuItems();
         }
      } else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
            // Non-empty error text is shown through the error_message string; null or empty text
            // falls back to the generic ERROR label.
            if (errorMessage != null && errorMessage.length() > 0) {
               this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
            } else {
               this.episode.updateStatusText(CacheStatus.ERROR);
            }

            if (this.episode.downloadProgress == null) {
               this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
            }

            if (this.episode.downloadProgress != null) {
               this.episode.downloadProgress.setVisibility(View.GONE);
            }

            this.episode.updateMenuItems();
         }
      }

   }
}
