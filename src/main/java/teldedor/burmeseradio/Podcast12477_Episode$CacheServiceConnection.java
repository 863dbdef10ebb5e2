package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
public class Podcast12477_Episode$CacheServiceConnection implements ServiceConnection {
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$CacheServiceConnection(Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.episode.cacheServiceBound = true;
		this.episode.cacheService.switchCache("Podcast12477_cache.dat");
		if (this.episode.playlist != null && this.episode.currentTrack != -1) {
			this.episode.updateStatus(this.episode.getCurrentUri());
			this.episode.updateProgress(this.episode.getCurrentUri());
		}
		this.episode.updateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.episode.cacheService = null;
		this.episode.cacheServiceBound = false;
	}
}
