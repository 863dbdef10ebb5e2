/*
 * Keeps the podcast list screen in step with the audio cache service by reacting to its
 * broadcasts, branching on the intent action. A status change redraws the list. A DOWNLOADED or
 * ALREADY_IN_CACHE broadcast for an item in the current playlist starts playback of that item when
 * the intent carries AUTOPLAY. DELETED shows a toast for items of this playlist. LOADED for the
 * activity's own cache file starts a track info load and redraws the list, and ERROR shows its
 * message. Other actions in its filter, such as CANCELLED, reach no branch.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast5219$AudioCacheServiceReceiver
   extends BroadcastReceiver
{
   /**
    * The activity whose playlist, audioService, trackInfoTask and list adapter this receiver reads
    * and changes; it is set once in the constructor.
    */
   final Podcast5219 podcast;
   
   public Podcast5219$AudioCacheServiceReceiver(Podcast5219 podcast)
   {
      super();
      this.podcast = podcast;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      // Each action is compared as constant.equals(action), so a null action matches no branch and
      // nothing happens.
      String action = intent.getAction();
      if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
         // Update the list so it shows the new cache status
         BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
         // There is no adapter until refreshList has set one, so early broadcasts only skip the
         // redraw.
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
      else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
         || "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         // A null or empty URI cannot name a list item, so the broadcast is ignored.
         if (uri != null && uri.length() > 0)
         {
            int index;
            if (podcast.playlist != null)
            {
               // A result of -1 means the downloaded URI is not in this screen's playlist, so a
               // download started from another screen never starts playback here.
               index = podcast.playlist.indexOfUri(uri);
            }
            else
            {
               index = -1;
            }
            if (index != -1)
            {
               // The item was downloaded successfully. Check if we need to do a play operation
               // as a result of this
               boolean autoplay = intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
               // AUTOPLAY defaults to false, so only requests made through the Download-and-play
               // path start playback once the file is in the cache.
               if (autoplay)
               {
                  // The service gets this playlist before the PLAY intent so that the track index
                  // refers to it. While the service is unbound this step is skipped, but the PLAY
                  // intent is still sent.
                  if (podcast.audioService != null)
                  {
                     podcast.audioService.setPlaylist(podcast.playlist);
                     podcast.audioService.refresh();
                     podcast.audioService.setActive(true);
                  }
   
                  // Now actually start the playback
                  Intent playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, podcast,
                        AudioService.class);
                  // The index comes from indexOfUri, so the third item of the playlist is sent as
                  // 2.
                  playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", index);
                  playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                  podcast.startService(playIntent);
                  // Does nothing when the player is already bound or a bind is pending.
                  podcast.bindPlayerService();
               }
            }
         }
      }
      else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action))
      {
         String itemUri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if (itemUri != null && itemUri.length() > 0)
         {
            // The toast appears only when the deleted file belongs to an item of this playlist.
            if (podcast.playlist != null && podcast.playlist.indexOfUri(itemUri) != -1)
            {
               Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action))
      {
         String cacheFile = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
         // Only the load of "Podcast5219_cache.dat" triggers the refresh. LOADED broadcasts for
         // other cache files are ignored.
         if (cacheFile != null && cacheFile.equals("Podcast5219_cache.dat"))
         {
            // Replaces any earlier task reference. onStop cancels whichever task is stored here.
            podcast.trackInfoTask = new TrackInfoLoadTask(podcast);
            if (podcast.trackInfoTask != null)
            {
               podcast.trackInfoTask.execute();
            }
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
      else if ("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action))
      {
         String msg = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
         // An empty message is not shown.
         if (msg != null && msg.length() > 0)
         {
            Toast.makeText(podcast, msg, Toast.LENGTH_LONG).show();
         }
      }
   }
}
