package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode screen to AudioService: once bound, the seek bar, times and buttons
 * follow the service.
 */
public class Podcast4740_Episode$AudioConnection implements ServiceConnection
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$AudioConnection(Podcast4740_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        episode.serviceBound = true;
        
        episode.updateProgressUi();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        episode.audioService = null;
        episode.serviceBound = false;
    }
}
