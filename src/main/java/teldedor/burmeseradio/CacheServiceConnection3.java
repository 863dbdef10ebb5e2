package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
final class CacheServiceConnection3 implements ServiceConnection {
    final Podcast9926_Episode episode;

    CacheServiceConnection3(Podcast9926_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.episode.cacheBound = true;
        this.episode.cacheService.switchCache("Podcast9926_cache.dat");
        if (this.episode.playlist != null && this.episode.currentTrack != -1) {
            this.episode.updateStatus(this.episode.getCurrentUri());
            this.episode.updateProgress(this.episode.getCurrentUri());
        }
        this.episode.updateMenuItems();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.cacheService = null;
        this.episode.cacheBound = false;
    }
}
