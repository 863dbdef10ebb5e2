package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioService: once bound, the service gets this list's playlist and the list is
 * redrawn with the service's state.
 */
public class Podcast4745$AudioServiceConnection implements ServiceConnection {
    final Podcast4745 podcast;

    public Podcast4745$AudioServiceConnection(Podcast4745 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.podcast.serviceBound = true;
        Podcast4745.syncServicePlaylist(this.podcast, this.podcast.playlist);
        Podcast4745.refreshList(this.podcast, this.podcast.getListView());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.podcast.audioService = null;
        this.podcast.serviceBound = false;
    }
}
