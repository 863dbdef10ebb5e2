package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
public class Podcast5219_Episode$CacheServiceConnection2 implements ServiceConnection {
	final Podcast5219_Episode episode;

	public Podcast5219_Episode$CacheServiceConnection2(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		episode.cacheServiceBound = true;
		episode.cacheService.switchCache("Podcast5219_cache.dat");
		if (episode.playlist != null && episode.trackIndex != -1) {
			episode.updateStatusFor(episode.getCurrentUri());
			episode.updateProgressFor(episode.getCurrentUri());
		}
		episode.updateMenuItems();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.cacheService = null;
		episode.cacheServiceBound = false;
	}
}
