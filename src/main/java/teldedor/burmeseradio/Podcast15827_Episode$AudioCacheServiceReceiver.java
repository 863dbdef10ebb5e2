/*
 * Updates the Podcast15827_Episode screen it holds in response to audio cache broadcasts. Each
 * action branch first checks that the broadcast is about this screen. LOADED is matched by the
 * cache file name, STATUS_CHANGE by its FILE extra, and the rest by comparing FROM_URI with
 * getCurrentUri(); anything else is dropped. Matching broadcasts refresh the status text and menu
 * items, and a finished download hides the download bar. With AUTOPLAY set, a finished download is
 * also recorded as PLAYING in the cache and started in AudioService. The receiver reads and writes
 * the activity's package-private fields directly, so it shares their state with the activity.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast15827_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
   /**
    * The activity whose fields and methods every branch uses; it is set once, in the constructor.
    */
   final Podcast15827_Episode episode;

   public Podcast15827_Episode$AudioCacheServiceReceiver(Podcast15827_Episode episode) {
      super();
      this.episode = episode;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
         String fileName = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
         // Only the cache file named for this podcast matters here; the same name is passed to
         // saveCache in the activity's onStop.
         if(fileName != null && fileName.equals("Podcast15827_cache.dat")) {
            this.episode.updateMenuItems();
         }
      } else if("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         // Empty URIs are rejected as well as null ones, because getCurrentUri() returns "" when
         // no track is shown and "" would otherwise match.
         if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            this.episode.updateMenuItems();
         }
      } else if("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            // The bar is looked up once and kept on the activity for the other receivers. It stays
            // null if the layout has no download_progress view, and then the hide step is skipped.
            if(this.episode.downloadProgress == null) {
               this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
            }

            if(this.episode.downloadProgress != null) {
               this.episode.downloadProgress.setVisibility(View.GONE);
            }

            this.episode.updateMenuItems();
            // AUTOPLAY defaults to false, so a broadcast without the extra only marks the file
            // DOWNLOADED.
            if(intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false)) {
               Intent playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
               this.episode.updateStatusText(CacheStatus.PLAYING);
               if(uri != null && this.episode.cacheService != null && this.episode.playlist != null) {
                  // The position stays -1 while no audio service is bound. In that case setStatus
                  // stores the status alone; otherwise updateStatus stores it together with the
                  // live position.
                  int position = -1;
                  if(this.episode.audioService != null) {
                     position = this.episode.audioService.getPosition();
                  }

                  if(position != -1) {
                     this.episode.cacheService.updateStatus(uri, position, CacheStatus.PLAYING);
                  } else {
                     this.episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
                  }
               }

               // The track index and player type 2 are the same values startPlayback puts on its
               // PLAY intents; startAudioService then binds the service if it is not bound yet.
               playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.episode.trackIndex);
               playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
               this.episode.startAudioService(playIntent);
            } else {
               this.episode.updateStatusText(CacheStatus.DOWNLOADED);
               if(uri != null && this.episode.cacheService != null && this.episode.playlist != null) {
                  int position = -1;
                  if(this.episode.audioService != null) {
                     position = this.episode.audioService.getPosition();
                  }

                  if(position != -1) {
                     this.episode.cacheService.updateStatus(uri, position, CacheStatus.DOWNLOADED);
                  } else {
                     this.episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                  }
               }
            }
         }
      } else if("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            this.episode.setStatusText(context.getString(R.string.status_deleted));
            if(this.episode.handler != null) {
               // The deleted message is followed 4500 ms later by a
               // Podcast15827_Episode$ClearStatusRunnable built from this receiver.
               this.episode.handler.postDelayed(new Podcast15827_Episode$ClearStatusRunnable(this), 4500L);
            }

            Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
         }
      } else if("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            this.episode.updateStatusText(CacheStatus.CANCELLED);
            this.episode.updateMenuItems();
         }
      } else if("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
         String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
         if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
            // An empty message counts as missing, so the generic ERROR label from updateStatusText
            // is shown instead of a blank error_message string.
            if(errorMessage != null && errorMessage.length() > 0) {
               this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
            } else {
               this.episode.updateStatusText(CacheStatus.ERROR);
            }

            this.episode.updateMenuItems();
         }
      } else if("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
         String file = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
         if(file != null && file.length() > 0 && file.equals(this.episode.getCurrentUri())) {
            String statusName = intent.getStringExtra("teldedor.burmeseradio.extra.STATUS");
            if(statusName != null) {
               // valueOf needs an exact CacheStatus constant name and throws
               // IllegalArgumentException for any other string.
               CacheStatus status = CacheStatus.valueOf(statusName);
               this.episode.updateStatusText(status);
               this.episode.updateMenuItems();
            }
         }
      }

   }
}
