package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
public class Podcast12477_Episode$AudioServiceConnection implements ServiceConnection {
	final Podcast12477_Episode episode;

	public Podcast12477_Episode$AudioServiceConnection(Podcast12477_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.episode.serviceBound = true;
		this.episode.syncPlayerUi();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.episode.audioService = null;
		this.episode.serviceBound = false;
	}
}
