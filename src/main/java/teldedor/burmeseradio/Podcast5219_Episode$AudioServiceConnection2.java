package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
public class Podcast5219_Episode$AudioServiceConnection2 implements ServiceConnection {
	final Podcast5219_Episode episode;

	public Podcast5219_Episode$AudioServiceConnection2(Podcast5219_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		episode.audioBound = true;
		episode.refreshPlaybackUi();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioService = null;
		episode.audioBound = false;
	}
}
