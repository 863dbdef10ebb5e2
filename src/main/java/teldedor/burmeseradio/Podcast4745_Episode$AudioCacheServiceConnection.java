package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
public class Podcast4745_Episode$AudioCacheServiceConnection implements ServiceConnection {
    final Podcast4745_Episode episode;

    public Podcast4745_Episode$AudioCacheServiceConnection(Podcast4745_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.episode.audioCacheBound = true;
        this.episode.audioCacheService.switchCache("Podcast4745_cache.dat");
        if (this.episode.playlist != null && this.episode.currentTrack != -1) {
            this.episode.updateStatusFor(this.episode.getCurrentUri());
            this.episode.updateTimeFor(this.episode.getCurrentUri());
        }
        this.episode.updateMenuItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.episode.audioCacheService = null;
        this.episode.audioCacheBound = false;
    }
}
