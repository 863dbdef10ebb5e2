package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioCacheService: once bound, the service loads this podcast's cache file (its
 * LOADED broadcast starts the track info task) and the list gets the service as its cache store.
 */
public class Podcast15827$AudioCacheConnection implements ServiceConnection {
    final Podcast15827 podcast;

    public Podcast15827$AudioCacheConnection(Podcast15827 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.podcast.audioCacheBound = true;
        this.podcast.audioCacheService.switchCache("Podcast15827_cache.dat");
        this.podcast.updateListAdapter(this.podcast.getListView());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.podcast.audioCacheService = null;
        this.podcast.audioCacheBound = false;
    }
}
