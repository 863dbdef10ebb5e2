/*
 * Applies the playlist manager's results to the podcast list screen. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both take the manager's current playlist, set repeat off and the activity's
 * shuffle mode, sync it with the player service, redraw the list and rebuild the options menu.
 * LOADED also saves it, and EXPANDED stops the refresh spinner. PLAYLIST_NOT_LOADED falls back to
 * expanding the playlist, PLAYLIST_SAVED is ignored, and an ERROR with status ERROR_EXPANDING
 * stops the spinner.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast5219$PlaylistManagerReceiver
   extends BroadcastReceiver
{
   final Podcast5219 podcast;
   
   public Podcast5219$PlaylistManagerReceiver(Podcast5219 podcast)
   {
      super();
      this.podcast = podcast;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // Computed before podcast.playlist is replaced, so it compares the service with the old
         // playlist. It is true only when the player is bound and the service holds no playlist or
         // the same playlist as the screen.
         boolean wasPlaylist = podcast.audioService != null && (podcast.audioService.getPlaylist() == null ||
            podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
         RepeatMode repeatMode = RepeatMode.OFF;
         ShuffleMode shuffleMode = podcast.getShuffleMode();
         // A null result leaves the screen's playlist and the list unchanged.
         Playlist playlist = Podcast5219_PlaylistManager.getCurrentPlaylist();
         if (playlist != null)
         {
            podcast.playlist = playlist;
            podcast.playlist.setRepeatMode(repeatMode);
            podcast.playlist.setShuffleMode(shuffleMode);
            
            // Carries the service's current track and playback state into the new playlist. A
            // service that holds a different playlist is left alone.
            podcast.syncServicePlaylist(podcast.playlist);
            
            podcast.refreshList(podcast.getListView());
            // Sends a SAVE request to the manager. The PLAYLIST_SAVED broadcast that answers it is
            // a no-op below.
            podcast.savePlaylist();
            // The service is given the new playlist again only when it held none or held the old
            // version of this playlist.
            if (wasPlaylist)
            {
               podcast.audioService.setPlaylist(podcast.playlist);
               podcast.audioService.refresh();
            }
            podcast.invalidateOptionsMenu();
         }
      }
      else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // With no usable saved playlist, the manager is asked to rebuild it from the resource
         // arrays, and expandPlaylist starts the spinner.
         podcast.expandPlaylist();
      }
      else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         boolean wasPlaylist = podcast.audioService != null && (podcast.audioService.getPlaylist() == null ||
            podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
         RepeatMode repeatMode = RepeatMode.OFF;
         ShuffleMode shuffleMode = podcast.getShuffleMode();
         Playlist playlist = Podcast5219_PlaylistManager.getCurrentPlaylist();
         if (playlist != null)
         {
            podcast.playlist = playlist;
            podcast.playlist.setRepeatMode(repeatMode);
            podcast.playlist.setShuffleMode(shuffleMode);
            
            podcast.syncServicePlaylist(podcast.playlist);
            
            podcast.refreshList(podcast.getListView());
            if (wasPlaylist)
            {
               podcast.audioService.setPlaylist(podcast.playlist);
               podcast.audioService.refresh();
            }
            podcast.invalidateOptionsMenu();
         }
         // Runs even when no playlist came back, so the spinner stops in either case.
         podcast.hideRefreshProgress();
      }
      else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
         // Do Nothing
      }
      else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.ERROR".equals(action))
      {
         String statusText = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS");
         if (statusText != null)
         {
            // valueOf throws IllegalArgumentException when the status text is not the name of a
            // PlaylistStatus constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusText);
            switch (status)
            {
            // Only a failed expansion affects the screen. Other error statuses leave the spinner
            // as it is.
            case ERROR_EXPANDING:
               podcast.hideRefreshProgress();
               break;
            default: // Do nothing.
               break;
            }
         }
      }
   }
}
