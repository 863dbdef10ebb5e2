/*
 * Mirrors the audio service's broadcasts on the owning episode screen. A STATE_CHANGED broadcast
 * counts as this screen's only when it comes from player type 2 and refers to the track shown. It
 * then sets the buttons, progress timer and status; for any other state broadcast, the screen goes
 * back to idle. Position broadcasts move the seek bar and are saved to the cache. A track change
 * reloads the screen through loadTrack, and an error shows the ERROR status.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast4740_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast4740_Episode episode;
    
    public 
    Podcast4740_Episode$AudioServiceReceiver(Podcast4740_Episode podcast)
    {
        episode = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action;
        
        action = intent.getAction();
        
        if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action))
        {
            String stateName;
            
            stateName = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
            
            int playerType;
            
            // A missing PLAYER_TYPE reads as 0, which never passes the type-2 test below.
            playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
            
            boolean isActive;
            
            isActive = false;
            
            AudioItem currentItem;
            
            currentItem = intent.getParcelableExtra("teldedor.burmeseradio.extra.CURRENT_ITEM");
            
            // Active only when the broadcast is from player type 2, which this activity sends with
            // its START and PLAY intents. The playlist's current index must also be the shown
            // trackIndex, and the broadcast's item must match the playlist's current item.
            if (playerType == 2 &&
                episode.playlist != null &&
                currentItem != null &&
                episode.playlist.getCurrentIndex() == episode.trackIndex &&
                AudioItem.isSameItem(currentItem, episode.playlist.getCurrentItem()))
            {
                isActive = true;
            }
            
            if (isActive)
            {
                PlaybackState s;
                
                // STATE must name a PlaybackState constant; Enum.valueOf throws on null or on any
                // other string.
                s = PlaybackState.valueOf(stateName);
                
                episode.updatePlayPauseButtons(s == PlaybackState.Playing);
                
                // These branches repeat the state handling at the end of loadTrack. Playing reads
                // the bar from the service, starts the timer and shows the cached status, or
                // PLAYING when the cache reports NONE.
                if (s == PlaybackState.Playing)
                {
                    episode.updateProgressUi();
                    episode.startProgressTimer();
                    episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
                    
                }
                else if (s == PlaybackState.Paused)
                {
                    episode.stopProgressTimer();
                    episode.showStatus(CacheStatus.PAUSED);
                }
                else if (s == PlaybackState.Stopped)
                {
                    // Stopped puts the position back to 0:00 and shows the cached status, or
                    // STOPPED when the cache has none.
                    episode.resetProgress();
                    episode.startProgressTimer();
                    episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (s == PlaybackState.Preparing)
                {
                    // Preparing keeps the timer running so the position starts moving as soon as
                    // playback begins.
                    episode.startProgressTimer();
                 
                    // If this item isn't in the cache, show the 'buffering' message
                    if (episode.playlist != null)
                    {
                        AudioItem pi;
                        
                        pi = episode.playlist.getItem(episode.trackIndex);
                        
                        if (pi != null && pi.isDownloadable())
                        {
                            // Buffering is shown for a downloadable item that the cache does not
                            // hold, or for any downloadable item when no cache service is bound.
                            if (episode.cacheService == null || !episode.cacheService.isCached(pi.getUri()))
                            {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                
                if (s == PlaybackState.Playing)
                {
                    // Only enable the 'Go to Current Track' item if the service is playing
                    episode.updateGotoMenuItem();
                }
            }
            else
            {
                // Position back to 0:00 and the play button showing, with the timer stopped.
                episode.resetProgress();
                // Buttons go to the play state because the service is not on this track.
                episode.updatePlayPauseButtons(false);
                
                episode.stopProgressTimer();
            }
        }
        else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action))
        {
            String uri;
            
            uri = intent.getStringExtra("teldedor.burmeseradio.extra.FILE");
            
            // isCurrentUri applies the same non-null, non-empty, equals-current test as the other
            // receivers, here to the FILE extra.
            if (episode.isCurrentUri(uri))
            {
                int pos;
                
                pos = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
                
                if (episode.getSeekBar() != null)
                {
                    // getSeekBar fills the seekBar field, so the field is set when used here.
                    // Writing the position to the cache lets updateSeekProgress restore it when
                    // the episode is shown again.
                    episode.seekBar.setProgress(pos);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
                
                if (episode.cacheService != null)
                {
                    episode.cacheService.setProgress(uri, pos);
                }
            }
        }
        else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Nothing to update for this broadcast
        }
        else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action))
        {
            int track;
            
            track = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
            
            // Only a different index reloads. loadTrack leaves the screen as it is when the
            // playlist has no item at that index, including the -1 default.
            if (track != episode.trackIndex)
            {
                episode.loadTrack(track);
            }
        }
        else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action))
        { 
            // The error status is shown only while the audio service is bound.
            if (episode.audioService != null)
            {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
    
}
