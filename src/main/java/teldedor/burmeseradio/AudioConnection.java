package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
final class AudioConnection implements ServiceConnection {
	final Podcast15828_Episode episode;

	AudioConnection(Podcast15828_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.episode.audioBound = true;
		this.episode.updateSeekBar();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.episode.audioService = null;
		this.episode.audioBound = false;
	}
}
