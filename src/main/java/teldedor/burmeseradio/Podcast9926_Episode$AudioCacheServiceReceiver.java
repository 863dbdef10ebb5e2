/*
 * Reacts to broadcasts from the audio cache service by refreshing the owning episode screen's
 * status text, options menu and download progress. Most branches first compare the broadcast's URI
 * extra with the episode's getCurrentUri, so events about other episodes are ignored. A finished
 * download, or an item already in the cache, can start playback when the broadcast asks for
 * autoplay; the PLAY intent goes through the episode's startAndBindAudio. The receiver holds the
 * episode only to reach its package-private methods and fields, and the episode registers it in
 * onStart and unregisters it in onStop.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast9926_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast9926_Episode episode;

    public Podcast9926_Episode$AudioCacheServiceReceiver(Podcast9926_Episode context) {
        this.episode = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String status;
        // LOADED is matched by file name rather than URI: only this podcast's cache file, the same
        // name the episode saves in onStop, triggers a menu refresh.
        if("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
            status = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            if(status != null && status.equals("Podcast9926_cache.dat")) {
                this.episode.updateMenuItems();
            }
        } else if("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            status = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if(status != null && status.length() > 0 && status.equals(this.episode.getCurrentUri())) {
                this.episode.updateMenuItems();
            }
        } else if(!"teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action) && !"teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String intentoPlay;
            if("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
                status = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
                if(status != null && status.length() > 0 && status.equals(this.episode.getCurrentUri())) {
                    // The status line shows the deleted message, and ClearStatusRunnable is posted
                    // on the episode's handler to run 4500 ms later.
                    this.episode.setStatusText(context.getString(R.string.status_deleted));
                    if(this.episode.handler != null) {
                        this.episode.handler.postDelayed(new Podcast9926_Episode$ClearStatusRunnable(this), 4500L);
                    }

                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                status = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
                if(status != null && status.length() > 0 && status.equals(this.episode.getCurrentUri())) {
                    this.episode.setStatus(CacheStatus.CANCELLED);
                    this.episode.updateMenuItems();
                }
            } else if("teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
                if(status != null && status.length() > 0 && status.equals(this.episode.getCurrentUri())) {
                    // A non-empty ERROR_MESSAGE is shown through the error_message format string;
                    // a missing or empty one falls back to the generic ERROR label.
                    intentoPlay = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
                    if(intentoPlay != null && intentoPlay.length() > 0) {
                        this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{intentoPlay}));
                    } else {
                        this.episode.setStatus(CacheStatus.ERROR);
                    }

                    this.episode.updateMenuItems();
                }
            } else {
                CacheStatus cacheStatus;
                if("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // STATUS_CHANGE carries the URI under the FILE extra, not FROM_URI.
                    String info = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
                    if(info != null && info.length() > 0 && info.equals(this.episode.getCurrentUri())) {
                        intentoPlay = intent.getStringExtra("teldedor.burmeseradio.extra.STATUS");
                        if(intentoPlay != null) {
                            // Enum valueOf throws IllegalArgumentException for a name that is not
                            // a CacheStatus constant; a missing STATUS extra is skipped by the
                            // null check above.
                            cacheStatus = CacheStatus.valueOf(intentoPlay);
                            this.episode.setStatus(cacheStatus);
                            this.episode.updateMenuItems();
                        }
                    }
                }
            }
        } else {
            // Reached for DOWNLOADED and ALREADY_IN_CACHE. The progress bar is hidden and the menu
            // refreshed before deciding whether to play.
            status = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
            if(status != null && status.length() > 0 && status.equals(this.episode.getCurrentUri())) {
                this.episode.hideDownloadProgress();
                this.episode.updateMenuItems();
                Intent intent1;
                // With AUTOPLAY set, the shown track is started with player type 2, the type
                // AudioServiceReceiver accepts for this screen. PLAYING is recorded in both the
                // status line and the cache entry, together with the player position through
                // updateCacheStatus.
                if(intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false)) {
                    intent1 = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    this.episode.setStatus(CacheStatus.PLAYING);
                    this.episode.updateCacheStatus(status, CacheStatus.PLAYING);
                    intent1.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.episode.currentTrack);
                    intent1.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                    this.episode.startAndBindAudio(intent1);
                } else {
                    // Without autoplay, the file is only marked DOWNLOADED, on screen and in the
                    // cache.
                    this.episode.setStatus(CacheStatus.DOWNLOADED);
                    this.episode.updateCacheStatus(status, CacheStatus.DOWNLOADED);
                }
            }
        }

    }
}
