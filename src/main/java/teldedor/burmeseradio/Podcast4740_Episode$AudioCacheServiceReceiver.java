/*
 * Passes the audio cache service's broadcasts on to the owning episode screen, turning each
 * broadcast into status text, progress bar visibility and download menu updates. Most branches act
 * only when the broadcast's URI matches the episode's getCurrentUri, so broadcasts about other
 * episodes are ignored. The LOADED branch matches a cache file name instead. The DOWNLOADED branch
 * can also start playback: when AUTOPLAY is set, it records PLAYING in the cache and hands a PLAY
 * intent to the episode's bindAudioService. The receiver holds no state of its own and works
 * entirely through the episode's package-private fields and methods.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast4740_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views, fields and services this receiver reads and changes; onStart
     * builds the receiver with that same activity.
     */
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$AudioCacheServiceReceiver(Podcast4740_Episode podcast)
    {
        episode = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action;
        
        action = intent.getAction();
        
        // LOADED names a cache file rather than a track URI; only the file name that onStop saves
        // under refreshes the download menu items.
        if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename;
            
            filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            
            if (filename != null && filename.equals("Podcast4740_cache.dat"))
            {
                episode.updateDownloadMenuItems();
            }
        }
        else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            // The non-empty test keeps a broadcast with an empty URI from matching the empty
            // fallback that getCurrentUri returns when no item is shown; the other URI branches
            // use the same test.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                episode.updateDownloadMenuItems();
            }
        }
        else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))    
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is available, so the
            // progress bar is hidden and the menu is refreshed before the autoplay choice.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                // The bar is looked up lazily and kept in the activity field, which
                // FileDownloaderReceiver fills and uses the same way.
                if (episode.downloadProgress == null)
                {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                
                if (episode.downloadProgress != null)
                {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                
                episode.updateDownloadMenuItems();
                
                // Play if this download was preceded by a 'download and play' command
                
                if (intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false))
                {
                    // Post an intent to the service to play the file
                    
                    Intent service;
                    
                    // The PLAY intent carries the shown track index and player type 2, the type
                    // AudioServiceReceiver requires before it treats a state broadcast as
                    // belonging to this screen.
                    service = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    
                    episode.showStatus(CacheStatus.PLAYING);
                    
                    if (uri != null && episode.cacheService != null && episode.playlist != null)
                    {
                        // Record the status in the cache, with the position if it is known
                        
                        int pos;
                        
                        // The position is read only from a bound audio service. A value of -1
                        // means unknown, so setStatus stores the status alone. A known position is
                        // stored with the status through updateStatus.
                        if (episode.audioService != null)
                        {
                            pos = episode.audioService.getPosition();
                        }
                        else
                        {
                            pos = -1;
                        }
                        
                        if (pos != -1)
                        {
                            episode.cacheService.updateStatus(uri, pos, CacheStatus.PLAYING);
                        }
                        else
                        {
                            episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
                        }
                    }
                    
                    service.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", episode.trackIndex);
                    service.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                    
                    // bindAudioService calls startService with this intent before binding, so the
                    // play request is delivered whether or not the activity is already bound.
                    episode.bindAudioService(service);
                }
                else // No autoplay, so just show downloaded status in TextView
                {
                    // Without AUTOPLAY, the same recording of status and position runs with
                    // DOWNLOADED in place of PLAYING.
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    
                    if (uri != null && episode.cacheService != null && episode.playlist != null)
                    {
                        // Record the status in the cache, with the position if it is known
                        
                        int pos;
                        
                        if (episode.audioService != null)
                        {
                            pos = episode.audioService.getPosition();
                        }
                        else
                        {
                            pos = -1;
                        }
                        
                        if (pos != -1)
                        {
                            episode.cacheService.updateStatus(uri, pos, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                // The deleted text replaces any status label; the post below is tied to the moment
                // it was shown.
                episode.setStatusText(context.getString(R.string.status_deleted));
                
                if (episode.handler != null)
                {
                    // Podcast4740_Episode$DeletedClearer is given this receiver and runs on the
                    // activity's handler 4500 ms later.
                    episode.handler.postDelayed(new Podcast4740_Episode$DeletedClearer(this), 4500L);
                }
                
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                // A cancelled download shows its status and refreshes the menu, so the cancel item
                // can be hidden again.
                episode.showStatus(CacheStatus.CANCELLED);
                

                episode.updateDownloadMenuItems();
            }
        }
        else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
                String errorMessage;
                
                errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");

                // A non-empty ERROR_MESSAGE is shown through the error_message format string;
                // without one, the generic ERROR label is used.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                }
                else
                {
                    episode.showStatus(CacheStatus.ERROR);
                }

                episode.updateDownloadMenuItems();                
            }
        }
        else if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            String filename;
            
            // STATUS_CHANGE names the track in the FILE extra rather than FROM_URI, but compares
            // it with the current URI in the same way.
            filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
            
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri()))
            {
                String statusName;
                
                statusName = intent.getStringExtra("teldedor.burmeseradio.extra.STATUS");
                
                if (statusName != null)
                {
                    CacheStatus status;
                    
                    // STATUS must hold the exact name of a CacheStatus constant; Enum.valueOf
                    // throws IllegalArgumentException for any other string.
                    status = CacheStatus.valueOf(statusName);
                    
                    episode.showStatus(status);
                    episode.updateDownloadMenuItems();
                }
            }
        }
    }

}
