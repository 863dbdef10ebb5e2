package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
final class AudioServiceConnection4 implements ServiceConnection {
    final Podcast9926_Episode episode;

    AudioServiceConnection4(Podcast9926_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.episode.serviceBound = true;
        this.episode.updateProgressBar();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.audioService = null;
        this.episode.serviceBound = false;
    }
}
