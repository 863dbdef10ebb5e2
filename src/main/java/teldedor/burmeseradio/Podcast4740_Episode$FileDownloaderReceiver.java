/*
 * Reports the downloader's progress, cancellation and errors for the episode on the owning screen.
 * Each branch acts only when FROM_URI matches the episode's current URI. PROGRESS writes a
 * byte-count status line and, when the total size is known, fills the shared download progress
 * bar. Cancel and error hide that bar. Every handled branch ends by refreshing the download menu
 * items through the episode.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast4740_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$FileDownloaderReceiver(Podcast4740_Episode podcast)
    {
        episode = podcast;
    }

    @Override
    public
    void onReceive(Context context, Intent intent)
    {
        String action;
        
        action = intent.getAction();
        
        if ("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            // The non-empty test keeps an empty FROM_URI from matching the empty fallback of
            // getCurrentUri; the other branches repeat it.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                long done;
                long total;
                
                done = intent.getLongExtra("teldedor.burmeseradio.extra.PROGRESS_BYTES", 0L);
                total = intent.getLongExtra("teldedor.burmeseradio.extra.TOTAL_BYTES", 0L);
                
                // TOTAL_BYTES reads as 0 when absent, so an unknown length takes the else branch
                // and shows only the bytes received so far.
                if (total > 0)
                {
                    String statusText;
                    
                    statusText = TimeFormatter.formatDownloadProgress(context, done, total, context.getString(R.string.downloading_x_of_y_bytesize));
            
                    episode.setStatusText(statusText);
                    
                    // Show progress
                    
                    int max;
                    int progress;
                    
                    // Both counts pass through the same conversion, so max and progress share one
                    // scale. When done equals total, they convert to the same value and the bar is
                    // hidden below.
                    progress = TimeFormatter.toProgressValue(done);
                    max = TimeFormatter.toProgressValue(total);
                
                    if (episode.downloadProgress == null)
                    {
                        // Looked up once and kept in the activity field, which
                        // AudioCacheServiceReceiver also uses to hide the bar after a download.
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    
                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setMax(max);
                        episode.downloadProgress.setProgress(progress);
                        
                        // The bar stays visible only while progress is below max; a final
                        // broadcast reaching the total hides it.
                        episode.downloadProgress.setVisibility((progress >= max) ? View.GONE : View.VISIBLE);
                    }
                }
                else
                {
                    String statusText;
                    
                    statusText = TimeFormatter.formatBytes(context, done, context.getString(R.string.downloading_x_bytesize));
            
                    episode.setStatusText(statusText);
                }

                episode.updateDownloadMenuItems();
            }
        }
        else if ("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                // Cancel shows its status and hides any bar left visible by earlier PROGRESS
                // broadcasts.
                episode.showStatus(CacheStatus.CANCELLED);

                if (episode.downloadProgress == null)
                {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                
                if (episode.downloadProgress != null)
                {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                
                episode.updateDownloadMenuItems();
            }
        }
        else if ("teldedor.burmeseradio.FileDownloader.broadcast.ERROR".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                String errorMessage;
                
                errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");

                // A non-empty ERROR_MESSAGE goes through the error_message format string;
                // otherwise the generic ERROR label is shown.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                }
                else
                {
                    episode.showStatus(CacheStatus.ERROR);
                }

                // As on cancel, the bar is hidden so a partly filled bar does not remain after the
                // failure.
                if (episode.downloadProgress == null)
                {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                
                if (episode.downloadProgress != null)
                {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                
                episode.updateDownloadMenuItems();                

            }
        }
    }
}
