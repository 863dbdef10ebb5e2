package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the Podcast4740 list to AudioCacheService: once bound, the service loads this
 * podcast's cache file (its LOADED broadcast starts the playlist load task) and the list gets the
 * service as its cache store.
 */
final class AudioCacheConnection2 implements ServiceConnection {
    final Podcast4740 podcast;

    AudioCacheConnection2(Podcast4740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.podcast.audioCacheBound = true;
        this.podcast.audioCacheService.switchCache("Podcast4740_cache.dat");
        Podcast4740.showPlaylist(this.podcast, this.podcast.getListView());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.audioCacheService = null;
        this.podcast.audioCacheBound = false;
    }
}
