/*
 * Shows one episode of a playlist taken from Podcast4740_PlaylistManager and drives its playback
 * and download through two bound services, AudioService and AudioCacheService. onStart fetches the
 * playlist, loads the track named by trackIndex or the TRACK_INDEX intent extra, binds both
 * services, registers three broadcast receivers and refreshes the progress UI. onStop saves the
 * cache, unbinds, unregisters and drops cached view references, so each start rebuilds that state.
 * trackIndex is the shared key: getCurrentUri turns it into the URI that the receivers, menus and
 * cache calls all compare against. User actions reach the services by direct calls on a bound
 * service or by intents sent with startService.
 */
package teldedor.burmeseradio;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast4740_Episode extends SherlockActivity
{
    /**
     * The playlist of the shown track; loadTrack, getCurrentUri and the menu logic read trackIndex
     * through it, and no track is rendered while it is null.
     */
    Playlist playlist;
    /**
     * Reset to null in onStop. Callers test these before use, and the download and delete actions
     * fall back to intents when the cache service is missing.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    
    /**
     * The download progress bar, looked up lazily by both download receivers and kept here so
     * later broadcasts reuse it.
     */
    ProgressBar downloadProgress;
    
    /**
     * Options menu items captured in onCreateOptionsMenu; they are null until that runs, and the
     * update methods skip any that are null.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * serviceBinding is true from a bind request until onStop. onStart binds only when neither
     * flag is set, and onStop unbinds when either is, so a pending bind is also released.
     */
    private ServiceConnection audioConnection;
    boolean serviceBound;
    private boolean serviceBinding;
    
    /**
     * Connection and flags for the cache service, handled by onStart and onStop like the audio
     * ones.
     */
    private ServiceConnection cacheConnection;
    boolean cacheBound;
    private boolean cacheBinding;
    
    /**
     * Created and registered in onStart, unregistered and cleared in onStop; the null tests keep
     * each registered at most once per start.
     */
    private Podcast4740_Episode$AudioServiceReceiver audioReceiver;
    private Podcast4740_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast4740_Episode$AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the cache receiver uses it for a delayed post after a delete.
     */
    final Handler handler;
    
    private static ThemeHelper themeHelper;
    
    SeekBar seekBar;
    
    private TextView timeTotal;
    TextView timeCurrent;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private ImageView backgroundImage;
    
    private TextView statusText;
    
    /**
     * Built in the constructor around this activity. The state handling starts and stops the
     * timer, and updateProgressUi posts progressUpdater on the seek bar one second later while
     * playing.
     */
    private PositionTimer progressTimer;
    Runnable progressUpdater;
    
    /**
     * Index of the shown track, -1 when none; saved under the Track key and read back in onCreate.
     */
    int trackIndex;
    /**
     * Stays -1 until onCreate resolves it; a negative result means the action bar shows the app
     * name.
     */
    int titleResId;
    
    boolean cachePending; 
    
    /**
     * Set false in the constructor; while false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled;
    
    /**
     * Fixed false, so context items 11 and 12 are never added and onPrepareOptionsMenu hides the
     * download, cancel and delete options items.
     */
    private final static boolean sInDownloadEnabled;
    static
    {
        sInDownloadEnabled = false;
    }
    
    // Preferences
    PlayMode streamMode;
    
    static
    {
        // Shared by all instances; onCreate resolves the action bar theme through it.
        themeHelper = new ThemeHelper();
    }
    
    /**
     * Sets the defaults other methods test: -1 for trackIndex and titleResId, and STREAM as play
     * mode until onStart reads the preference. It also builds the service connections, timer,
     * updater and click listeners around this activity.
     */
    public
    Podcast4740_Episode()
    {
        super();
        
        titleResId = -1;
        trackIndex = -1;
        handler = new Handler();
        shareEnabled = false;
        
        streamMode = PlayMode.STREAM;
        
        audioConnection = new Podcast4740_Episode$AudioConnection(this);
        cacheConnection = new Podcast4740_Episode$CacheConnection(this);
        
        progressTimer = new PositionTimer(new Podcast4740_Episode$ProgressTick(this));
        progressUpdater = new Podcast4740_Episode$ProgressUpdater(this);
        
        playClickListener = new Podcast4740_Episode$PlayClickListener2(this);
        pauseClickListener = new Podcast4740_Episode$PauseClickListener2(this); 
    }

    private Podcast4740_Episode$PlayClickListener2 playClickListener;
    private Podcast4740_Episode$PauseClickListener2 pauseClickListener;
    
    /**
     * Looks the seek bar up once and keeps it; onStop clears the field, so the first call after a
     * restart finds the view again.
     */
    final 
    SeekBar
    getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }
    
    /**
     * Prefers the cache service's status for uri, using defaultStatus when no cache service is
     * bound or the cache reports NONE. If the cache holds DOWNLOADED, DOWNLOADED is returned; if
     * it holds NONE, a default of PLAYING is returned.
     */
    final
    CacheStatus
    resolveStatus(String uri, CacheStatus defaultStatus)
    {
        CacheStatus status;
        
        if (cacheService != null)
        {
            status = cacheService.getStatus(uri);
        }
        else
        {
            status = CacheStatus.NONE;
        }
        
        if (status == CacheStatus.NONE)
        {
            status = defaultStatus;
        }
        
        return status;
    }
    
    /**
     * Renders the track at index and makes it current; with no playlist or no item at index
     * nothing changes, and trackIndex keeps its old value. Text fields come first, then the cached
     * status and saved position, the menu items and, when the audio service is bound, the live
     * playback state. Because the live state comes last, it overrides the cached values.
     */
    void loadTrack(int index)
    {
        String date;
        String trackTitle;
        String trackDescription;
        AudioItem track;
        
        if (playlist != null)
        {
            track = playlist.getItem(index);
            
            if (track != null)
            {
                this.trackIndex = index;
                
                trackTitle = track.getTitle();
                trackDescription = track.getDescription();
                
                // Setup the track date
                if (track.getPubDate() != null && track.getPubDate().length() > 0)
                {
                    Date trackDate;
                    String ts;
                    
                    // The span is measured from now at minute resolution; when DateParser cannot
                    // parse pubDate, ts stays null and the raw string is shown.
                    trackDate = DateParser.parse(track.getPubDate());
                    ts = null;
                    
                    if (trackDate != null)
                    {
                        ts = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    
                    if (ts == null)
                    {
                        ts = track.getPubDate();
                    }
                    
                    date = ts;
                }
                else
                {
                    date = "";
                }
                
                /*
                 * Setup the track title
                 */
                 
                TextView text = (TextView) findViewById(R.id.title_text);
                
                if (text != null)
                {
                    text.setText(trackTitle);
                }
                
                text = (TextView) findViewById(R.id.track_text);
                
                if (trackIndex != -1 && playlist != null)
                {
                    // The label is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12
                    // to x_of_y.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    
                    if (text != null)
                    {
                        text.setText(trackLabel);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
                
                /*
                 * Set the track date
                 */
                
                text = (TextView) findViewById(R.id.date_text);
                
                if (date != null && date.length() > 0)
                {
                    if (text != null)
                    {
                        text.setText(date);    
                        
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
                
                /*
                 * Setup the track description
                 */
                
                text = (TextView) findViewById(R.id.description_text);
                
                if (text != null)
                {
                    if (trackDescription != null)
                    {
                        text.setText(trackDescription);
                    }
                    else
                    {
                        text.setText(getString(R.string.no_description));
                    }
                }
                
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artistUrl starts empty, so the else branch below hides the heading, line and
                // text.
                String artistUrl = "";
                
                if (artistUrl.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setText(artistUrl);
                        
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                // The cache status and the saved position are applied before the playback state, so
                // the playback state below can override them when the service is on this track.
                updateStatusFor(track.getUri());
                
                if (track.getDuration() > 0)
                {
                    String durationText;
                    
                    durationText = TimeFormatter.formatSeconds(track.getDuration());
                    
                    setTotalTimeText(durationText);
                    
                    
                    if (getSeekBar() != null)
                    {
                        // Duration is in seconds and the seek bar counts milliseconds, so 1800 s
                        // gives a max of 1,800,000. A duration of 0 or less leaves the total text
                        // and max as they were.
                        seekBar.setMax(track.getDuration() * 1000);
                    }
                }
                
                // With a bound cache service, this reaches setCurrentTimeText, which looks up
                // timeCurrent so that startProgressTimer below can run.
                updateSeekProgress(track.getUri());
                
                updateGotoMenuItem();
                updateDownloadMenuItems();
                
                if (audioService != null)
                {
                    // The state branches below repeat AudioServiceReceiver's handling of
                    // STATE_CHANGED for the state the service reports now.
                    updatePlayPauseButtons(audioService.isPlaying());
                    
                    PlaybackState s;
                    s = audioService.getState();
                    
                    if (s == PlaybackState.Playing)
                    {
                        updateProgressUi();
                        startProgressTimer();
                        showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (s == PlaybackState.Paused)
                    {
                        stopProgressTimer();
                        showStatus(CacheStatus.PAUSED);
                    }
                    else if (s == PlaybackState.Stopped)
                    {
                        resetProgress();
                        startProgressTimer();
                        showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (s == PlaybackState.Preparing)
                    {
                        startProgressTimer();
                        
                        // If this item isn't in the cache, show the 'buffering' message
                        if (playlist != null)
                        {
                            AudioItem item;
                            
                            item = playlist.getItem(this.trackIndex);
                            
                            if (item != null && item.isDownloadable())
                            {
                                if (cacheService == null || !cacheService.isCached(item.getUri()))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                
                // The analytics category carries the podcast title resolved from titleResId.
                Analytics.trackEvent("Podcast (" + ActionBarHelper.getPodcastTitle(this, titleResId) + ")", "Show Track", trackTitle);
            }
        }
    }
    
    /**
     * Starts the service with the given intent before binding; a started service keeps running
     * after unbindService in onStop. When already bound, bindService is not called again and only
     * the progress UI is refreshed.
     */
    void bindAudioService(Intent service)
    {
        startService(service);
        
        if (!serviceBound)
        {
            serviceBinding = true;            // Binding is in progress

            bindService(service, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            // Service is already bound, so update the UI
            updateProgressUi();
        }
    }
    
    /**
     * Adds itemId with titleId only when the menu lacks it, so a second add of the same id is
     * skipped; the ids are the ones onContextItemSelected switches on.
     */
    private static
    void addMenuItem(ContextMenu menu, int itemId, int titleId)
    {
        android.view.MenuItem item;
        
        item = menu.findItem(itemId);
        
        if (item == null)
        {
            menu.add(0, itemId, 0, titleId);            
        }
    }
    
    /**
     * STOPPED and READY clear the status line; every other status shows its label. The view is
     * looked up lazily because onStop nulls statusText.
     */
    void showStatus(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
            String text;
            
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                text = "";
            }
            else
            {
                text = status.getLabel(this);
            }
            
            statusText.setText(text);
        }
    }
    
    final
    void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }
    
    /**
     * Shows the pause button while playing and the play button otherwise. A tap on the button
     * container then runs the matching action: pause while playing, play otherwise.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (buttonsView == null)
        {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            if (playing)
            {
                buttonsView.setOnClickListener(pauseClickListener);
            }
            else
            {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    private View buttonsView;

    /**
     * True only with a cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. For example, NONE, CANCELLED or ERROR allow a new download.
     */
    private
    boolean isDownloadable(String uri)
    {
        boolean downloadable;
        CacheStatus status;
        
        if (cacheService != null)
        {
            downloadable = true;
            
            status = cacheService.getStatus(uri);
            
            if (status == CacheStatus.QUEUED || 
                status == CacheStatus.DOWNLOADING || 
                status == CacheStatus.DOWNLOADED || 
                status == CacheStatus.PLAYING)
            {
                downloadable = false;
            }
        }
        else
        {
            downloadable = false;
        }
        
        return downloadable;
    }
    
    /**
     * Compares playlists only, so unlike isPlayingCurrentTrack it is true while the service plays
     * any track of this playlist.
     */
    private boolean isServicePlayingPlaylistItem()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * False without a cache service; true only for QUEUED or DOWNLOADING, the states a cancel
     * applies to.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        CacheStatus status;
        boolean downloading;
        
        downloading = false;
        
        if (cacheService != null)
        {
            status = cacheService.getStatus(uri);
            
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
            {
                downloading = true;
            }
        }
        
        return downloading;
    }
    
    // Is the service playing the current track?
    boolean isPlayingCurrentTrack()
    {
        return audioService != null && 
               playlist != null && 
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.getTrackIndex() == trackIndex;
    }
    
    /**
     * Requires a non-empty uri, so an empty argument never matches the empty fallback of
     * getCurrentUri.
     */
    final
    boolean isCurrentUri(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }
    
    /**
     * Acts only when the service is on this playlist and this track.
     */
    final
    void pausePlayback()
    {
        boolean actualTrack;
        
        if (audioService != null && playlist != null)
        {
            actualTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
            
            if (actualTrack)
            {
                if (cacheService != null)
                {
                    // PAUSED is written to the cache before the PAUSE intent is sent, so the
                    // stored status is set without waiting for the service.
                    cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
                }
                
                startService(new Intent("teldedor.burmeseradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));                
            }
        }
    }
    
    /**
     * Chooses how to start the shown track. Live streams and local files play at once. A
     * downloadable episode plays from the cache when cached, streams when mode is STREAM, and is
     * otherwise queued for download with autoplay. Each play path sends PLAY with the track index,
     * player type 2 and the seek bar position as SEEK_TO.
     */
    void playTrack(PlayMode mode)
    {
        if (playlist != null)
        {
            // Nothing happens for an index the playlist does not accept.
            if (playlist.isValidIndex(trackIndex))
            {
                if (audioService != null)
                {
                    // The playlist is handed to the service, which is refreshed and marked active
                    // before any PLAY intent goes out.
                    audioService.setPlaylist(playlist);
                    
                    audioService.refresh();
                    audioService.setActive(true);
                }
                
                AudioItem track;
                String uri;
                
                track = playlist.getItem(trackIndex);
                
                if (track != null)
                {
                    // If this track is a radio stream or music file, start playing immediately
                    
                    if (track.getTrackType().isLiveStream() || track.isLocal())
                    {
                        // The seek position is sent as SEEK_TO and stored in the cache when one is
                        // bound, so a resumed track starts where the bar stands.
                        Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        
                        intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                        
                        int seekTo = getCurrentSeekPosition();
                        
                        intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
                        
                        if (cacheService != null)
                        {
                            cacheService.setProgress(track.getUri(), seekTo);
                        }
                        
                        showStatus(CacheStatus.PLAYING);
                        
                        bindAudioService(intent);                        
                    }
                    else if (!track.getTrackType().isLiveStream())
                    {
                        // Without a cache service, a downloadable episode cannot be checked or
                        // fetched, so the else branch shows a toast instead.
                        if (track.isDownloadable())
                        {
                            // Item is a podcast episode
                            
                            if (cacheService != null)
                            {
                                if (cacheService.isCached(track.getUri()))
                                {
                                    Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    
                                    intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                                    
                                    int seekTo = getCurrentSeekPosition();
                                    
                                    intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
                                    
                                    cacheService.setProgress(track.getUri(), seekTo);                                    
                                    
                                    // Determine actual status from the current playback status
                                    
                                    CacheStatus actualStatus;
                                    
                                    // STREAMING is shown only when the service is already on this
                                    // URI and reports streaming; otherwise PLAYING.
                                    actualStatus = audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()
                                        ?
                                        CacheStatus.STREAMING : CacheStatus.PLAYING;
                                    
                                    showStatus(actualStatus);
                                    
                                    bindAudioService(intent);
                                }
                                else // Episode is not yet cached
                                {
                                    // An uncached episode streams only in STREAM mode; any other
                                    // mode downloads it first.
                                    if (mode == PlayMode.STREAM)
                                    {
                                        // Stream the file
                                        
                                        Intent intent;
                                        
                                        intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        
                                        intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
                                        intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                                        
                                        int seekTo;
                                        
                                        seekTo = getCurrentSeekPosition();
                                        
                                        intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
                                        
                                        cacheService.setProgress(track.getUri(), seekTo);
                                        
                                        CacheStatus cacheState;
                                        
                                        // Here the test is reversed: PLAYING is shown only when
                                        // the service is already on this URI and plays a local
                                        // file; otherwise STREAMING.
                                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
                                        {
                                            cacheState = CacheStatus.PLAYING;
                                        }
                                        else
                                        {
                                            cacheState = CacheStatus.STREAMING;
                                        }
                                        
                                        showStatus(cacheState);
                                        
                                        bindAudioService(intent);
                                    }
                                    else if (isDownloadable(track.getUri()))
                                    {
                                        // Start the download, playing automatically once it completes
                                        
                                        uri = track.getUri();
                                        
                                        // A download starts only for a non-empty URI whose cache
                                        // status allows it, as decided by isDownloadable above.
                                        if (uri != null && uri.length() > 0)
                                        {
                                            // External storage is needed for the download
                                            
                                            if (StorageChecker.isExternalStorageAvailable())
                                            {
                                                int seekTo;
                                                
                                                seekTo = getCurrentSeekPosition();
                                                
                                                cacheService.setProgress(track.getUri(), seekTo);
                                                
                                                // The third argument is true, matching the AUTOPLAY
                                                // flag used for download-and-play in case 11 of
                                                // onContextItemSelected; a false return means the
                                                // download did not start.
                                                if (!cacheService.download(uri, false, true))
                                                {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else // No external storage, cannot download
                                            {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Seek bar progress, or 0 without a seek bar; milliseconds, given the max that loadTrack sets.
     */
    private int getCurrentSeekPosition()
    {
        int pos;
        
        pos = 0;
        
        if (getSeekBar() != null)
        {
            pos = seekBar.getProgress();
        }
        
        return pos;
    }
    
    /**
     * Shows the cached status for uri; with no cache service, the status text is left as it is.
     */
    final
    void updateStatusFor(String uri)
    {
        CacheStatus status;
        
        if (cacheService != null)
        {
            status = cacheService.getStatus(uri);
            
            showStatus(status);
        }
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex.
     */
    final
    String getCurrentUri()
    {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }
    
    /**
     * Applies only a positive saved position. Without one the seek bar and time text go back to 0,
     * so that they do not keep another episode's position.
     */
    final
    void updateSeekProgress(String uri)
    {
        // With no cache service, neither the bar nor the time text is touched.
        if (cacheService != null)
        {
            int progress;
            
            progress = cacheService.getProgress(uri);
            
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }
    
    /**
     * The item is visible when the service is on this playlist and the playlist's current index
     * differs from the shown track. For example, current index 4 with trackIndex 2 shows it. The
     * menu is invalidated only when visibility actually changes.
     */
    final
    void updateGotoMenuItem()
    {
        // Enable this (Goto Current Track) menu item only when the playing track is not this one
        
        if (gotoItem != null)
        {
            boolean desiredVisibility;
            boolean currentVisibility;
            
            desiredVisibility = false;
            
            currentVisibility = gotoItem.isVisible();
            
            if (audioService != null && 
                trackIndex != -1 &&
                isServicePlayingPlaylistItem() &&
                (playlist != null && playlist.getCurrentIndex() != trackIndex)
               )
            {
                desiredVisibility = true;
            }
            
            Playlist p;
            AudioService s;
            
            p = playlist;
            s = audioService;
            
            if (currentVisibility != desiredVisibility)
            {
                gotoItem.setVisible(desiredVisibility);
                invalidateOptionsMenu();
            }                
        }
    }
    
    private
    void setTotalTimeText(String text)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        
        if (timeTotal != null)
        {
            timeTotal.setText(text);
        }
    }
    
    /**
     * Recomputes the download, cancel and delete items for the shown track. All three are hidden
     * without a cache service or playlist, or when the item is not downloadable or already cached.
     * The menu is invalidated only when one of them changed, and the rebuilt menu then goes
     * through onPrepareOptionsMenu's own rules.
     */
    final
    void updateDownloadMenuItems()
    {
        boolean desiredVisibility;
        boolean menuUpdated;
        
        menuUpdated = false;
        
        if (cacheService != null && playlist != null)
        {
            AudioItem item;
            
            // Item must be a podcast episode that is not cached yet
            
            String uri;
            uri = getCurrentUri();
            
            item = playlist.getItem(trackIndex);
                                
                // Only an uncached, downloadable item can show download controls; everything else
                // takes the branch that hides them.
                if (item != null && item.isDownloadable() && !cacheService.isCached(uri))
                {
                    if (downloadItem != null)
                    {
                        desiredVisibility = downloadItem.isVisible();
                        
                        boolean nowVisible;
                        
                        nowVisible = true;
                        
                        // isDownloadable also rejects items already queued, downloading,
                        // downloaded or playing.
                        if (isDownloadable(uri))
                        {
                            nowVisible = true;
                        }
                        else
                        {
                            nowVisible = false;
                        }
                        
                        if (desiredVisibility != nowVisible)
                        {
                            downloadItem.setVisible(nowVisible);
                            menuUpdated = true;
                        }
                    }
                    
                    if (cancelDownloadItem != null)
                    {
                        desiredVisibility = cancelDownloadItem.isVisible();
                        
                        boolean nowVisible;
                        
                        nowVisible = false;

                        // Cancel here follows DOWNLOADING only; onPrepareOptionsMenu also shows it
                        // for QUEUED.
                        if (cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING)
                        {
                            nowVisible = true;
                        }
                        
                        if (desiredVisibility != nowVisible)
                        {
                            cancelDownloadItem.setVisible(nowVisible);
                            menuUpdated = true;
                        }
                    }

                    if (deleteItem != null)
                    {
                        boolean nowVisible;
                        
                        desiredVisibility = deleteItem.isVisible();
                        
                        nowVisible = false;
                        
                        if (cacheService.isCached(getCurrentUri()))
                        {
                            nowVisible = true;
                        }
                        
                        if (desiredVisibility != nowVisible)
                        {
                            deleteItem.setVisible(nowVisible);
                            menuUpdated = true;
                        }
                    }
                }
                else
                {
                    if (downloadItem != null)
                    {
                        if (downloadItem.isVisible())
                        {
                            downloadItem.setVisible(false);
                            menuUpdated = true;
                        }
                    }

                    if (cancelDownloadItem != null)
                    {
                        if (cancelDownloadItem.isVisible())
                        {
                            cancelDownloadItem.setVisible(false);
                            menuUpdated = true;
                        }
                    }

                    if (deleteItem != null)
                    {
                        if (deleteItem.isVisible())
                        {
                            deleteItem.setVisible(false);
                            menuUpdated = true;
                        }
                    }
                }
            }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    menuUpdated = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    menuUpdated = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    menuUpdated = true;
                }
            }
        }
        
        // One invalidation covers any number of changed items.
        if (menuUpdated)
        {
            invalidateOptionsMenu();
        }
    }
    
    final
    void setCurrentTimeText(String text)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        
        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }
    
    /**
     * Moves the bar and time text to the start. setCurrentTimeText also performs the lookup that
     * startProgressTimer depends on.
     */
    final
    void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }
    
    /**
     * Syncs the seek bar, times and buttons with the service, and returns unchanged without a seek
     * bar or audio service. When the service has prepared this track, its duration and position
     * are used. Otherwise the cached position of the shown track is used. A fresh seek listener is
     * attached on each call that gets past the first test.
     */
    final
    void updateProgressUi()
    {
        boolean playing;
        
        // Always looked up afresh, unlike getSeekBar, and the result replaces the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null && audioService != null)
        {
            // playing means the service is on this playlist and this track, not that audio is
            // running.
            playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
            
            if (audioService.isPrepared() && playing)
            {
                // Track is ready for playback
                
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                     
                int dur = audioService.getDuration();
                
                if (dur > 0)
                {
                    setTotalTimeText(TimeFormatter.formatMillis(dur));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                
                // Only a running player schedules progressUpdater, one second after this refresh.
                if (audioService.isPlaying())
                {
                    // Update the progress position
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                // Service is playing a different, or not playing podcast
                
                AudioItem item;

                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);                    
                }
                else
                {
                    item = null;
                }
                
                // The cached position lets a track the service is not on still show where it was
                // left.
                if (cacheService != null && item != null)
                {
                    int pos;
                    
                    pos = cacheService.getProgress(item.getUri());
                    
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);                    
                }
            }
            
            // Attach an interactive listener
            seekBar.setOnSeekBarChangeListener(new Podcast4740_Episode$SeekListener2(this));
    
            // Pause shows only when audio is running and the service is on this track.
            updatePlayPauseButtons(audioService.isPlaying() && playing);
        }
    }
    
    final
    void stopProgressTimer()
    {
        if (progressTimer != null)
        {
            progressTimer.stop();
        }
    }
    
    /**
     * Starts only after timeCurrent has been looked up in setCurrentTimeText, which resetProgress,
     * updateSeekProgress and updateProgressUi reach; until then the call does nothing.
     */
    final
    void startProgressTimer()
    {
        if (progressTimer != null)
        {
            if (timeCurrent != null)
            {
                progressTimer.start();
            
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }
    

    @Override
    public
    void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        
        // End the activity itself
        finish();
    }

    /**
     * Handles the ids that onCreateContextMenu adds. Download and delete call the bound cache
     * service or, without one, send the matching intent to AudioCacheService with FROM_URI and
     * AUTOPLAY where relevant. Cancel has no intent fallback. Unknown ids go to the superclass.
     */
    @Override
    public
    boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled;
        
        handled = true;
        
        int id;
        
        id = item.getItemId();
        
        switch (id)
        {
            case 11: // Download and play
                // download's third argument follows the AUTOPLAY extra of the fallback intent:
                // true here, false for plain download in case 12.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false, true);
                }
                else // No service, send a message
                {
                    Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
                    
                    startService(intent);
                }
                
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast4740");
                break;
            case 12: // Download
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false, false);
                }
                else // No service, send a message
                {
                    Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                    
                    startService(intent);
                }
                break;
            case 13: // Cancel download
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case 19: // Delete download
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentUri());
                }
                else // No service, send a message
                {
                    Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                    
                    startService(intent);
                }
                break;
            // Stream forces STREAM mode; Play in case 15 uses the preferred mode read in onStart.
            case 14: // Stream
                playTrack(PlayMode.STREAM);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast4740");
                break;
            case 15: // Play
                playTrack(streamMode);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast4740");
                break;
            // Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
            // may differ from the shown track. The seek bar is reset only when it shows the
            // playing track.
            case 18: // Rewind
                
                if (isServicePlayingPlaylistItem())
                {
                    audioService.seekTo(0);
                    
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem pi;
                        
                        pi = playlist.getCurrentItem();
                        
                        if (pi != null)
                        {
                            cacheService.setProgress(pi.getUri(), 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Stop is sent only while the service is on this playlist.
            case 17: // Stop
                
                if (isServicePlayingPlaylistItem())
                {
                    startService(new Intent("teldedor.burmeseradio.audio.action.STOP", null, getApplicationContext(), AudioService.class));                    
                }
                break;
            case 16: // Pause
                
                // Pause acts only when the service is on the shown track.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        
        return handled;
    }
    
    /**
     * Sets up views, listeners, the action bar and background before any track is loaded. Play,
     * pause and the button container are registered for the context menu, so a long press opens
     * the menu built in onCreateContextMenu.
     */
    @Override
    public
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast4740);
        Analytics.init(this);
        
        statusText = (TextView) findViewById(R.id.status_text);
        
        if (statusText != null)
        {
            try
            {
                // If ColorParser rejects the value with IllegalArgumentException, the layout's
                // text color stays.
                statusText.setTextColor(ColorParser.parseColor("#4d4d4d"));
            }
            catch (IllegalArgumentException ex)
            {
                ;
            }
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        // Register the button container for the context menu as well
        if (buttonsView == null)
        {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        
        if (titleResId == -1)
        {
            // A negative index from ActionBarHelper leads to the app name as title below.
            titleResId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast4740");
        }
        
        ActionBar bar;
        
        bar = getSupportActionBar();
        
        if (bar != null)
        {
            ActionBarHelper.setupActionBar(bar, true, themeHelper.resolve(this, "list"));
            
            if (titleResId >= 0)
            {
                ActionBarHelper.setTitle(bar, ActionBarHelper.getPodcastTitle(this, titleResId));
            }
            else
            {
                ActionBarHelper.setTitle(bar, getString(R.string.app_name));
            }
        }
        
        // Setup the background to the desired image
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {
            ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast4740_background_image);
        }
        
        // Read saved data if available
        
        if (savedInstanceState != null)
        {
            // Track is written by onSaveInstanceState; Bundle.getInt returns 0 when the key is
            // missing.
            trackIndex = savedInstanceState.getInt("Track");
            
            // If we have a playlist, start rendering the playlist data
            
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        
        // The playlist field is normally filled in onStart, which runs after this method and loads
        // the track from trackIndex or the intent there as well.
        if (playlist != null)
        {
            if (trackIndex == -1)
            {
                Intent intent = getIntent();
                
                if (intent != null)
                {
                    int track;
                    
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    
                    playlist = Podcast4740_PlaylistManager.getCurrentPlaylist();
                    
                    loadTrack(track);
                }
            }
        }
        
        // Volume keys on this screen act on the music stream.
        ActivityHooks.onCreate(this);
        
        // Make the volume control keys affect the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Builds the long-press menu from cache and playback state; with no cache service or playlist,
     * only the header is set. An uncached, downloadable episode gets cancel, stream, pause and
     * stop as its state allows. Other items get play, pause and stop when the audio service is
     * bound, and play alone when it is not. Rewind and delete are added after either branch.
     */
    @Override
    public
    void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, view, info);
        
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (cacheService != null && playlist != null)
            {
                AudioItem item;
                
                item = playlist.getItem(trackIndex);
                
                if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri()))
                {
                    // Only show download options if 'in download' is enabled
                    if (sInDownloadEnabled && isDownloadable(getCurrentUri()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Cancel is offered while the episode is queued or downloading.
                    if (isQueuedOrDownloading(getCurrentUri()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showPlaybackOptions;
                    
                    // Offer streaming only while the episode is not already
                    // streaming, downloading, downloaded, playing or paused
                    
                    CacheStatus status;
                    
                    showPlaybackOptions = false;
                    
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING or PAUSED, for example for NONE or ERROR.
                    status = cacheService.getStatus(getCurrentUri());
                    
                    if (cacheService != null && 
                        (status != CacheStatus.STREAMING &&
                         status != CacheStatus.DOWNLOADING &&
                         status != CacheStatus.DOWNLOADED &&
                         status != CacheStatus.PLAYING &&
                         status != CacheStatus.PAUSED))
                    {
                        showPlaybackOptions = true;
                    }
                    
                    if (showPlaybackOptions)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    
                    // The pause option should always be displayed if
                    // the service is playing the current track
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    
                    // The stop option should always be displayed if
                    // the service is active on the current track
                    
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) // Non-podcast or cached episode
                {
                    // Play is offered unless this track is the one the service is playing right
                    // now.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    
                    // The pause option should always be displayed if
                    // the service is playing the current track
                    
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // The stop option should always be displayed if
                    // the service is active on the current track
                    
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // If the service isn't playing, add the play operation
                    
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        // audioService is null here, so isPlayingCurrentTrack is false and the
                        // short-circuit adds play without calling into the service.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                
                // If the position of the seek bar of the current file is not at 0, show the
                // 'Go to Beginning' menu option
                
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    // Rewind needs the bar past 0, for example after a position restored from the
                    // cache.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                
                // If this item is downloaded, show delete option
                
                if (cacheService.isCached(getCurrentUri()))
                {
                    // Delete follows the cache alone, whichever branch ran above.
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }


    
    /**
     * Dialog id 0 comes from DialogFactory and is prepared again in onPrepareDialog; other ids go
     * to the superclass.
     */
    @Override
    protected
    Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    
    /**
     * Inflates the menu and keeps the goto and download items that updateGotoMenuItem,
     * updateDownloadMenuItems and onPrepareOptionsMenu change later.
     */
    @Override
    public
    boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;
        MenuInflater inflater;
        
        inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get a reference to the 'Go to Current Track' menu item
        gotoItem = menu.findItem(R.id.goto_current_track);
        
        // Get references to the download menu items
        
        downloadItem = menu.findItem(R.id.download);
        
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        
        deleteItem = menu.findItem(R.id.delete);
        
        // Set up the ShareActionProvider if sharing is enabled
        
        if (shareEnabled)
        {
            // The provider gets a fixed history file and a share intent built once, from the track
            // shown while the menu is created.
            item = menu.findItem(R.id.share);
            
            if (item != null)
            {
                ShareActionProvider provider;
            
                provider = (ShareActionProvider) item.getActionProvider();
                
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    
                    String text = "";
                    AudioItem ai;
                    String action;
                    
                    action = getTitle().toString();
                    
                    // Obtain the track info
                    
                    if (playlist != null)
                    {
                        ai = playlist.getItem(trackIndex);
                        
                        if (ai != null)
                        {
                            String txt;
                            String part;
                            String chapter;
                            String date;
                            boolean hasPart;
                            boolean hasChapter;
                            boolean hasDate;
                            
                            txt = ai.getTitle();
                            part = ai.getArtist();
                            chapter = ai.getAlbum();
                            date = ai.getPubDate();
                            
                            hasPart = part != null && part.length() > 0;
                            hasChapter = chapter != null && chapter.length() > 0;
                            hasDate = date != null && date.length() > 0;
                            
                            // The text is the title, then in parentheses any of artist, album and
                            // a formatted date, then the URI. Title Ep with artist A, album B and
                            // a parsable date gives "Ep (A, B, <date>) <uri>".
                            if (hasPart || hasChapter || hasDate)
                            {
                                txt += " (";
                                
                                if (hasPart)
                                {
                                    txt += part;
                                    if (hasChapter)
                                    {
                                        txt += ", " + chapter;
                                    }
                                    
                                    if (hasDate)
                                    {
                                        Date d;
                                        
                                        d = DateParser.parse(date);
                                        
                                        if (d != null)
                                        {
                                            int style;
                                            style = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                            
                                            txt += ", " + DateUtils.formatDateTime(this, d.getTime(), style);
                                        }
                                    }
                                }
                                else if (hasChapter)
                                {
                                    txt += chapter;
                                    
                                    if (hasDate)
                                    {
                                        Date d;
                                        
                                        d = DateParser.parse(date);
                                        
                                        if (d != null)
                                        {
                                            int style;
                                            style = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                            txt += ", " + DateUtils.formatDateTime(this, d.getTime(), style);
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date d;
                                    
                                    d = DateParser.parse(date);
                                    
                                    if (d != null)
                                    {
                                        int style;
                                        style = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        // With only a date, no comma is written before it; an
                                        // unparsable date adds nothing inside the parentheses.
                                        txt += DateUtils.formatDateTime(this, d.getTime(), style);
                                    }
                                }
                                
                                txt += ")";
                            }
                            
                            // A space separates the description from the URI at the end.
                            text = txt + " ";
                            
                            text += ai.getUri();
                        }
                    }
                    else
                    {
                        // Without a playlist, share the activity title
                        text = action;
                    }
                    
                    Intent intent;
                    
                    intent = new Intent(Intent.ACTION_SEND);
                    
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                    provider.setShareIntent(intent);
                }
            }
        }
        else // Remove the item from the menu
        {
            // With sharing off, the share item is removed rather than hidden, so
            // onPrepareOptionsMenu has nothing to restore.
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addMenuItems(inflater, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Drops the background drawables and the view reference after the hooks and the superclass
     * have run.
     */
    @Override
    protected
    void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        
        super.onDestroy();
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /**
     * Adopts a new intent. The playlist is replaced only when the manager returns one, and a
     * TRACK_INDEX of -1 or a missing extra leaves the shown track as it is.
     */
    @Override
    protected
    void onNewIntent(Intent intent)
    {
        int track;
        
        if (intent != null)
        {
            setIntent(intent);
            
            Playlist p;
            
            p = Podcast4740_PlaylistManager.getCurrentPlaylist();
            
            if (p != null)
            {
                playlist = p;
            }
            
            track = intent.getIntExtra("TRACK_INDEX", -1);
            
            if (track != -1)
            {
                loadTrack(track);                
            }
        }
    }
    
    /**
     * Action bar forms of the context menu actions, plus preferences and going to the playlist's
     * current track. Unknown ids go to ActionBarHelper, then the superclass, and are unhandled
     * only when both decline.
     */
    @Override
    public
    boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        
        handled = true;
        
        switch (item.getItemId())
        {
            case R.id.download:
                
                if (cacheService != null)
                {
                    // Always a plain download here, with no autoplay.
                    cacheService.download(getCurrentUri(), false, false);
                }
                else // No service, send a message
                {
                    Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);

                    startService(intent);
                }

                break;
            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.delete:
                
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentUri());
                }
                else // No service, send a message
                {
                    Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", getCurrentUri());

                    startService(intent);
                }
                
                break;
            case R.id.rewind:
                
                // Like the context rewind, the stored 0 goes to the playlist's current item and
                // the bar resets only for the playing track.
                if (isServicePlayingPlaylistItem())
                {
                    audioService.seekTo(0);
                    
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem pi;
                        
                        pi = playlist.getCurrentItem();

                        if (pi != null)
                        {
                            cacheService.setProgress(pi.getUri(), 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.stop:
                
                if (isServicePlayingPlaylistItem())
                {
                    startService(new Intent("teldedor.burmeseradio.audio.action.STOP", null, getApplicationContext(), AudioService.class));                    
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.goto_current_track:
                
                if (playlist != null)
                {
                    int track;
                    
                    // A current index of -1 is reported with a toast instead of loading a track.
                    track = playlist.getCurrentIndex();
                    
                    if (track != -1)
                    {
                        loadTrack(track);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                break;
            default:
                // The short-circuit asks the superclass only when ActionBarHelper did not take the
                // item.
                if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
                {
                    handled = false;
                }
                break;
        }

        return handled;
    }

    @Override
    protected
    void onPause()
    {
        ActivityHooks.onPause(this);
        
        super.onPause();
    }
    
    @Override
    protected
    void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes visibility each time the menu is prepared, including after the update methods
     * invalidate it. Goto shows when the service is on this playlist and the current index is set
     * and differs from trackIndex. For example, current 5 with trackIndex 2 shows it, and current
     * -1 hides it.
     */
    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the 'Go to Current Track' menu item
        
        if (gotoItem != null)
        {
            if (playlist != null && audioService != null)
            {
                int currentTrack;
                boolean serviceActive;
                
                serviceActive = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                
                // Only show the 'goto current track' if something is playing and we're
                // not on the current track
                
                if (serviceActive && currentTrack != -1 && currentTrack != trackIndex)
                {
                    gotoItem.setVisible(true);
                }
                else
                {
                    gotoItem.setVisible(false);                    
                }
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }
        
        // Check download options, based on cache status
        
        if (sInDownloadEnabled && cacheService != null && playlist != null)
        {
            AudioItem item;
            
            // Item must be a podcast episode that is not cached yet
            
            String uri;
            uri = getCurrentUri();
            
            item = playlist.getItem(trackIndex);
                                
            // Same eligibility test as updateDownloadMenuItems: a downloadable item not yet
            // cached.
            if (item != null && item.isDownloadable() && !cacheService.isCached(uri))
            {
                if (downloadItem != null)
                {
                    downloadItem.setVisible(isDownloadable(uri));
                }

                // Show the cancel option if:
                // 1. In the download queue
                // 2. Downloading
                
                if (cancelDownloadItem != null)
                {
                    // Unlike updateDownloadMenuItems, cancel here covers QUEUED as well as
                    // DOWNLOADING.
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(uri));
                }

                
                if (deleteItem != null)
                {
                    deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
                }
            }
            else
            {
                if (downloadItem != null)
                {
                    downloadItem.setVisible(false);
                }

                if (cancelDownloadItem != null)
                {
                    cancelDownloadItem.setVisible(false);
                }

                if (deleteItem != null)
                {
                    deleteItem.setVisible(false);
                }
            }
        }
        else
        {
            // Reached whenever sInDownloadEnabled is false, as well as without a cache service or
            // playlist; all three download items are hidden.
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected
    void onResume()
    {
        super.onResume();
        
        ActivityHooks.onResume(this);
    }

    @Override
    public
    Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores trackIndex under Track for onCreate to read back; -1 is saved when no track was
     * loaded.
     */
    @Override
    public
    void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putInt("Track", trackIndex);
    }

    /**
     * Restores what onStop released: playlist, shown track, play mode, service bindings and
     * receivers, then refreshes the progress UI. loadTrack runs before the binds are requested, so
     * it runs without the services, which onStop set to null. Binding completes later,
     * asynchronously.
     */
    @Override
    protected
    void onStart()
    {
        super.onStart();
        
        ActivityHooks.onStart(this);
        
        // Get the playlist
        
        if (playlist == null)
        {
            playlist = Podcast4740_PlaylistManager.getCurrentPlaylist();
            
            playlist = Podcast4740_PlaylistManager.getCurrentPlaylist();
            
            Playlist pl;
            pl = playlist;
        }
        
        if (playlist != null)
        {
            // A known trackIndex wins over the intent's TRACK_INDEX, so the track shown before a
            // stop stays shown after it.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                
                if (intent != null)
                {
                    int track;
                    
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    
                    if (track != -1)
                    {
                        loadTrack(track);
                    }
                }
            }
        }
        
        // Preferences
        
        streamMode = PodcastPreferences.getPlayMode(this);
        
        // START with player type 2 binds the audio service; serviceBinding stops a second request
        // until onStop clears the flags.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            Intent intent;
            
            intent = new Intent("teldedor.burmeseradio.audio.action.START", null, getApplicationContext(), AudioService.class);
            
            intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // The cache service is bound the same way, guarded by its own pair of flags.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            
            Intent intent;
            
            intent = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        
        // Register for broadcasts
        
        IntentFilter filter;
        
        if (audioReceiver == null)
        {
            filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
            
            filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
            
            // Each filter adds the default category to the actions the matching receiver handles.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new Podcast4740_Episode$AudioServiceReceiver(this);
            
            if (audioReceiver != null)
            {
                this.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (downloaderReceiver == null)
        {
            filter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
            
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new Podcast4740_Episode$FileDownloaderReceiver(this);
            
            if (downloaderReceiver != null)
            {
                this.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
            
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new Podcast4740_Episode$AudioCacheServiceReceiver(this);
            
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, filter);
            }
        }
        
        // Returns without changes unless both the seek bar and the audio service are present at
        // this point.
        updateProgressUi();
        
        Analytics.startSession(this, "Podcast Episode");
    }
    
    /**
     * Saves the cache under the same file name that AudioCacheServiceReceiver checks in its LOADED
     * branch, directly or through a SAVE_CACHE intent. It then unbinds both services if bound or
     * binding, clears the flags and service fields, and unregisters and clears the receivers.
     */
    @Override
    protected
    void onStop()
    {
        super.onStop();

        if (cacheService != null)
        {
            cacheService.saveCache("Podcast4740_cache.dat");
        }
        else // No cache service, send a message
        {
            Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("teldedor.burmeseradio.extra.FILENAME", "Podcast4740_cache.dat");
            
            startService(intent);
        }
        
        // Either flag triggers the unbind, so a bind still in progress is released as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            
            audioService = null;
        }
        
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            
            cacheService = null;
        }
        
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Clearing these forces the lazy lookups in showStatus, setStatusText, getSeekBar and
        // updateProgressUi to find the views again after the next start.
        statusText = null;
        
        seekBar = null;
        
        ActivityHooks.onStop(this);
        
        Analytics.endSession(this);
    }
    
}
