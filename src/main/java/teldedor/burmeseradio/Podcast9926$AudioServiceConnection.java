package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioService: once bound, the service gets this list's playlist and the list is
 * redrawn with the service's state.
 */
public class Podcast9926$AudioServiceConnection implements ServiceConnection {
	final Podcast9926 podcast;

	public Podcast9926$AudioServiceConnection(Podcast9926 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.podcast.serviceBound = true;
		this.podcast.syncServicePlaylist(this.podcast.playlist);
		this.podcast.updateListAdapter(this.podcast.getListView());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.podcast.audioService = null;
		this.podcast.serviceBound = false;
	}
}
