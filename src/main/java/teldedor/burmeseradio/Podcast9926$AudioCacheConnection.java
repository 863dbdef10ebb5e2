package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioCacheService: once bound, the service loads this podcast's cache file (its
 * LOADED broadcast starts the metadata task) and the list gets the service as its cache store.
 */
public class Podcast9926$AudioCacheConnection implements ServiceConnection {
	final Podcast9926 podcast;

	public Podcast9926$AudioCacheConnection(Podcast9926 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.podcast.audioCacheBound = true;
		this.podcast.audioCacheService.switchCache("Podcast9926_cache.dat");
		this.podcast.updateListAdapter(this.podcast.getListView());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.podcast.audioCacheService = null;
		this.podcast.audioCacheBound = false;
	}
}
