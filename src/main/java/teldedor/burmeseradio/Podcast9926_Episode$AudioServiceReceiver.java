/*
 * Mirrors the audio service's broadcasts onto the episode screen: play state, position, track
 * changes and errors. A state change updates the buttons, timer and status only when it comes from
 * player type 2 and its item is the playlist's current item at the track this screen shows. Any
 * other state change makes the screen look stopped. Position updates move the seek bar and are
 * also written into the cache service as the episode's stored progress.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast9926_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast9926_Episode episode;

    public Podcast9926_Episode$AudioServiceReceiver(Podcast9926_Episode context) {
        this.episode = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String uri;
        // The STATE extra holds a PlaybackState constant name. PLAYER_TYPE 2 is the type this
        // screen puts on its own PLAY intents, so broadcasts from other player types fall into the
        // else branch.
        if("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
            int state = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem)intent.getParcelableExtra("teldedor.burmeseradio.extra.CURRENT_ITEM");
            if(state == 2 && this.episode.playlist != null && item != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && AudioItem.isSameItem(item, this.episode.playlist.getCurrentItem())) {
                // updatePlaybackState switches buttons, timer and status text; only Playing also
                // re-evaluates the go-to-track option.
                this.episode.updatePlaybackState(PlaybackState.valueOf(uri));
                if(PlaybackState.valueOf(uri) == PlaybackState.Playing) {
                    this.episode.updateOptionsMenu();
                }
            } else {
                // The service is playing something else, so the seek bar and time go back to zero,
                // the play button shows and the position timer stops.
                this.episode.resetProgress();
                this.episode.updatePlayPauseButtons(false);
                this.episode.pauseTimer();
            }
        } else if("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
            // isCurrentUri rejects null and empty values, so a broadcast without FILE is ignored.
            if(this.episode.isCurrentUri(uri)) {
                // SEEK_POSITION is in milliseconds and is shown through formatMillis, on the same
                // scale as the seek bar maximum set from the duration.
                int position = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
                if(this.episode.getSeekBar() != null) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }

                // Storing the position in the cache lets updateProgress restore it when the
                // episode is shown again.
                if(this.episode.cacheService != null) {
                    this.episode.cacheService.setProgress(uri, position);
                }
            }
        } else if(!"teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
                // The default of -1 differs from any valid index, so a missing extra goes to
                // showTrack, which ignores indexes without a playlist item.
                int trackIndex = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
                if(trackIndex != this.episode.currentTrack) {
                    this.episode.showTrack(trackIndex);
                }
            } else if("teldedor.burmeseradio.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
                this.episode.setStatus(CacheStatus.ERROR);
            }
        }

    }
}
