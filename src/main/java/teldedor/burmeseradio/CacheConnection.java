package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the list to AudioCacheService: once bound, the service loads this podcast's cache
 * file (its LOADED broadcast starts the TrackInfoLoader) and the list gets the service as its cache
 * store.
 */
final class CacheConnection implements ServiceConnection {
	final Podcast12477 podcast;

	CacheConnection(Podcast12477 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.podcast.cacheBound = true;
		this.podcast.audioCacheService.switchCache("Podcast12477_cache.dat");
		this.podcast.updateListAdapter(this.podcast.getListView());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.podcast.audioCacheService = null;
		this.podcast.cacheBound = false;
	}
}
