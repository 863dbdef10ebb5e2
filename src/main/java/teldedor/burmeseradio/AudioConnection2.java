package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the Podcast4740 list to AudioService: once bound, the service gets this list's
 * playlist and the list is shown with the service's state.
 */
final class AudioConnection2 implements ServiceConnection {
    final Podcast4740 podcast;

    AudioConnection2(Podcast4740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.podcast.audioBound = true;
        Podcast4740.syncServicePlaylist(this.podcast, this.podcast.playlist);
        Podcast4740.showPlaylist(this.podcast, this.podcast.getListView());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.audioService = null;
        this.podcast.audioBound = false;
    }
}
