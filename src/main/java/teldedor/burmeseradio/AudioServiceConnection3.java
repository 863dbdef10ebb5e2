package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
final class AudioServiceConnection3 implements ServiceConnection {
    final Podcast4745_Episode episode;

    AudioServiceConnection3(Podcast4745_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.episode.audioServiceBound = true;
        this.episode.updateSeekBarProgress();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.audioService = null;
        this.episode.audioServiceBound = false;
    }
}
