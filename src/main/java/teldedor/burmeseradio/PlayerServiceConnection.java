package teldedor.burmeseradio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of Podcast5219 to AudioService: once bound, the service gets this list's playlist and
 * the list is redrawn with the service's state.
 */
final class PlayerServiceConnection
   implements ServiceConnection
{
   final Podcast5219 podcast;
   
   PlayerServiceConnection(Podcast5219 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder)
   {
      podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
      podcast.audioBound = true;
      podcast.syncServicePlaylist(podcast.playlist);
      podcast.refreshList(podcast.getListView());
   }
   
   @Override
   public final void onServiceDisconnected(ComponentName name)
   {
      podcast.audioService = null;
      podcast.audioBound = false;
   }
}
