package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
public class Podcast4740_Episode$CacheConnection implements ServiceConnection
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$CacheConnection(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        episode.cacheBound = true;
        
        episode.cacheService.switchCache("Podcast4740_cache.dat");
        
        if (episode.playlist != null && episode.trackIndex != -1)
        {
            episode.updateStatusFor(episode.getCurrentUri());
            episode.updateSeekProgress(episode.getCurrentUri());
        }
        
        episode.updateDownloadMenuItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        episode.cacheService = null;
        episode.cacheBound = false;
    }
}
