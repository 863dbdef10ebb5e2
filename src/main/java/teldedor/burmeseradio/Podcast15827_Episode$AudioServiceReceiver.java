/*
 * Keeps the episode screen's play and pause buttons, seek bar and status text in step with
 * AudioService broadcasts. A STATE_CHANGED broadcast is applied only when it carries player type 2
 * and the playlist's current item is the shown track; any other state change resets the progress
 * display and shows the play button. POSITION_CHANGED moves the seek bar and stores the position
 * in the cache service. TRACK_CHANGED switches the screen to another track, and ERROR sets the
 * error status while the audio service is bound.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15827_Episode$AudioServiceReceiver extends BroadcastReceiver {
   final Podcast15827_Episode episode;

   public Podcast15827_Episode$AudioServiceReceiver(Podcast15827_Episode episode) {
      super();
      this.episode = episode;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
         String stateName = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
         // A missing player type reads as 0, which fails the check below, so such broadcasts take
         // the reset branch.
         int playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
         AudioItem currentItem = (AudioItem)intent.getParcelableExtra("teldedor.burmeseradio.extra.CURRENT_ITEM");
         // Only react to state changes of this episode in the podcast player
         if(playerType == 2 && this.episode.playlist != null && currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && AudioItem.isSameItem(currentItem, this.episode.playlist.getCurrentItem())) {
            // valueOf throws NullPointerException when the STATE extra is missing and
            // IllegalArgumentException for an unknown name.
            PlaybackState state = PlaybackState.valueOf(stateName);
            this.episode.updatePlayPauseButtons(state == PlaybackState.Playing);
            if(state == PlaybackState.Playing) {
               this.episode.refreshProgress();
               this.episode.startProgressTimer();
               // resolveCacheStatus keeps the cache's own status, such as DOWNLOADED for a stored
               // file, and gives PLAYING only when the cache reports NONE or is not bound.
               this.episode.updateStatusText(this.episode.resolveCacheStatus(this.episode.getCurrentUri(), CacheStatus.PLAYING));
            } else if(state == PlaybackState.Paused) {
               this.episode.stopProgressTimer();
               this.episode.updateStatusText(CacheStatus.PAUSED);
            } else if(state == PlaybackState.Stopped) {
               this.episode.resetProgress();
               // On Stopped the display is reset to 0:00 and the timer is still started.
               this.episode.startProgressTimer();
               this.episode.updateStatusText(this.episode.resolveCacheStatus(this.episode.getCurrentUri(), CacheStatus.STOPPED));
            } else if(state == PlaybackState.Preparing) {
               this.episode.startProgressTimer();
               if(this.episode.playlist != null) {
                  AudioItem item = this.episode.playlist.getItem(this.episode.trackIndex);
                  // The buffering text appears only for downloadable items that the cache does not
                  // hold, or whenever the cache service is unbound.
                  if(item != null && item.isDownloadable() && (this.episode.cacheService == null || !this.episode.cacheService.isCached(item.getUri()))) {
                     this.episode.setStatusText(this.episode.getString(R.string.buffering));
                  }
               }
            }

            // The state is parsed again from the same name; the go-to-track menu item is refreshed
            // only for Playing.
            if(PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
               this.episode.updateGotoTrackItem();
            }
         } else {
            this.episode.resetProgress();
            this.episode.updatePlayPauseButtons(false);
            this.episode.stopProgressTimer();
         }
      } else if("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
         String file = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
         // isCurrentUri rejects null and empty names before comparing them with the shown track's
         // URI.
         if(this.episode.isCurrentUri(file)) {
            int position = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
            // getSeekBar() finds the view and stores it in seekBar, which is why the field is used
            // directly after the check.
            if(this.episode.getSeekBar() != null) {
               this.episode.seekBar.setProgress(position);
               this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
            }

            if(this.episode.cacheService != null) {
               // The position is stored even without a seek bar, so restoreProgress can show it
               // later.
               this.episode.cacheService.setProgress(file, position);
            }
         }
      } else if(!"teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         if("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
            int index = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
            // The index defaults to -1. playTrack changes the screen only when the playlist
            // returns an item for the index it is given.
            if(index != this.episode.trackIndex) {
               this.episode.playTrack(index);
            }
         } else if("teldedor.burmeseradio.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
            this.episode.updateStatusText(CacheStatus.ERROR);
         }
      }

   }
}
