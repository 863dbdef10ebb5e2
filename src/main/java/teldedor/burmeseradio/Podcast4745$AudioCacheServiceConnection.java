package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioCacheService: once bound, the service loads this podcast's cache file (its
 * LOADED broadcast starts the cache loader) and the list gets the service as its cache store.
 */
public class Podcast4745$AudioCacheServiceConnection implements ServiceConnection {
    final Podcast4745 podcast;

    public Podcast4745$AudioCacheServiceConnection(Podcast4745 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.podcast.audioCacheBound = true;
        this.podcast.audioCacheService.switchCache("Podcast4745_cache.dat");
        Podcast4745.refreshList(this.podcast, this.podcast.getListView());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.podcast.audioCacheService = null;
        this.podcast.audioCacheBound = false;
    }
}
