package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the list to AudioService: once bound, the service gets this list's playlist and
 * the list is redrawn with the service's state.
 */
final class PlayerConnection implements ServiceConnection {
	final Podcast12477 podcast;

	PlayerConnection(Podcast12477 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.podcast.serviceBound = true;
		this.podcast.syncServicePlaylist(this.podcast.playlist);
		this.podcast.updateListAdapter(this.podcast.getListView());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.podcast.audioService = null;
		this.podcast.serviceBound = false;
	}
}
