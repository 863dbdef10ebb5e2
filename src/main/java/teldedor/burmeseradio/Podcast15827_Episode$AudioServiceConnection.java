package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
public class Podcast15827_Episode$AudioServiceConnection implements ServiceConnection {
    final Podcast15827_Episode episode;

    public Podcast15827_Episode$AudioServiceConnection(Podcast15827_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.episode.audioServiceBound = true;
        this.episode.refreshProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.episode.audioService = null;
        this.episode.audioServiceBound = false;
    }
}
