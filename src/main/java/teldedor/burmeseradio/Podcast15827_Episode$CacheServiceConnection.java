package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
public class Podcast15827_Episode$CacheServiceConnection implements ServiceConnection {
    final Podcast15827_Episode episode;

    public Podcast15827_Episode$CacheServiceConnection(Podcast15827_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.episode.cacheServiceBound = true;
        this.episode.cacheService.switchCache("Podcast15827_cache.dat");
        if (this.episode.playlist != null && this.episode.trackIndex != -1) {
            this.episode.updateCacheStatus(this.episode.getCurrentUri());
            this.episode.restoreProgress(this.episode.getCurrentUri());
        }
        this.episode.updateMenuItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.episode.cacheService = null;
        this.episode.cacheServiceBound = false;
    }
}
