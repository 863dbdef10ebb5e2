package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioCacheService: once bound, the service loads this
 * podcast's cache file (the one onStop saves) and the shown episode's status, saved position and
 * download menu items are brought up to date.
 */
final class CacheConnection2 implements ServiceConnection {
	final Podcast15828_Episode episode;

	CacheConnection2(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.episode.cacheBound = true;
		this.episode.cacheService.switchCache("Podcast15828_cache.dat");
		if (this.episode.playlist != null && this.episode.trackIndex != -1) {
			this.episode.refreshStatus(this.episode.getCurrentUri());
			this.episode.restoreProgress(this.episode.getCurrentUri());
		}
		this.episode.updateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.episode.cacheService = null;
		this.episode.cacheBound = false;
	}
}
