package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioCacheService: once bound, the service loads this podcast's cache file (its
 * LOADED broadcast starts the TrackInfoLoadTask) and the list gets the service as its cache store.
 */
public class Podcast5219$CacheServiceConnection2
   implements ServiceConnection
{
   final Podcast5219 podcast;
   
   public Podcast5219$CacheServiceConnection2(Podcast5219 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public void onServiceConnected(ComponentName name, IBinder binder)
   {
      podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      podcast.audioCacheBound = true;
      podcast.audioCacheService.switchCache("Podcast5219_cache.dat");
      podcast.refreshList(podcast.getListView());
   }
   
   @Override
   public void onServiceDisconnected(ComponentName name)
   {
      podcast.audioCacheService = null;
      podcast.audioCacheBound = false;
   }
}
