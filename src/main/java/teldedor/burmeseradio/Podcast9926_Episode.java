/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching. onStart
 * loads the current playlist, displays the selected track, binds the audio and cache services and
 * registers three broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so both service references can be null at any time and are checked
 * before use. The shown track is the index currentTrack into playlist, and its URI from
 * getCurrentUri is the key for cache status and progress and for filtering broadcasts. User
 * actions arrive through buttons, the options menu or the context menu and end in direct service
 * calls or in intents sent with startService.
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

public class Podcast9926_Episode extends SherlockActivity {
    /**
     * Gates the download entries of the context menu and the download, cancel and delete options
     * items in onPrepareOptionsMenu; while false those items are left out or hidden.
     */
    private static boolean downloadEnabled = false;
    private static ThemeHelper themeHelper = new ThemeHelper();

    SeekBar seekBar;
    private TextView totalTimeText, statusText;
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    ProgressBar downloadProgress;

    /**
     * -1 means the podcast index has not been looked up yet; onCreate resolves it, and a negative
     * result makes the action bar show the app name instead of the podcast title.
     */
    int podcastId = -1;
    /**
     * The bound flags, together with the binding flags below, decide whether onStart starts a bind
     * and whether onStop must unbind; onStop clears all four.
     */
    boolean serviceBound, cacheBound;
    boolean cacheReady;
    /**
     * Null until the service connection delivers the service and again after onStop, so every use
     * is guarded.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    Playlist playlist;
    /**
     * Index of the shown item in playlist; -1 means none is shown yet. It is saved under "Track"
     * across recreation.
     */
    int currentTrack = -1;
    private boolean serviceBinding, cacheBinding;
    private boolean shareEnabled = false;
    private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Replaced in onStart by the preference value and used when the context menu's plain play item
     * is chosen.
     */
    PlayMode playMode = PlayMode.STREAM;
    private PlayClickListener4 playClickListener = new PlayClickListener4(this);
    private PauseClickListener4 pauseClickListener = new PauseClickListener4(this);

    private ServiceConnection audioConnection = new AudioServiceConnection4(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    private Podcast9926_Episode$AudioServiceReceiver audioReceiver;
    private Podcast9926_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast9926_Episode$AudioCacheServiceReceiver cacheReceiver;
    private PositionTimer progressTimer = new PositionTimer(new TimerCallback(this));
    TextView currentTimeText;

    /**
     * Used by the cache receiver to clear the deleted message after a delay.
     */
    final Handler handler = new Handler();
    /**
     * Posted on the seek bar one second after updateProgressBar sees the service playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED before the PAUSE intent is sent, so the stored status already reads paused when the
     * service reports the change.
     */
    final void pausePlayback() {
        if(audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack)) {
            if(cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("teldedor.burmeseradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast9926);
        Analytics.init(this);

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if(statusView != null) {
            try {
                // If parsing the fixed colour throws, the view keeps its layout colour.
                statusView.setTextColor(ColorParser.parseColor("#4d4d4d"));
            } catch (IllegalArgumentException e) {
                // keep the default text colour
            }
        }

        // Views are looked up only when the field is still null, the same lazy pattern the setters
        // below use.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the button container share the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance, since -1 marks the unresolved state.
        if(podcastId == -1) {
            podcastId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast9926");
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolve(this, "list"));
            if(podcastId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getPodcastTitle(this, podcastId));
            } else {
                ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null) {
            ImageHelper.setImage(backgroundImage, this.getResources(), R.drawable.podcast9926_background_image);
        }

        // A restored track index is shown only if a playlist is already present; otherwise onStart
        // shows it after loading the playlist.
        if(savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if(playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        // Falls back to the launching intent's TRACK_INDEX when no track was restored; the
        // playlist is reloaded from the manager before the track is shown.
        if(playlist != null && currentTrack == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast9926_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        ActivityHooks.onCreate(this);
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including in onStart, see the new extras.
        if(intent != null) {
            this.setIntent(intent);
            Playlist playlist = Podcast9926_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the one already held rather than clearing the
            // screen.
            if(playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the intent named no track, so the current display stays.
            if(trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

    }

    /**
     * Copies the cache service's status for the URI into the status line; does nothing while the
     * cache is unbound.
     */
    final void updateStatus(String uri) {
        if(cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            setStatus(status);
        }

    }

    /**
     * The service is started first so it keeps running after this screen unbinds. Binding happens
     * only once; when already bound, the progress bar is refreshed at once from the bound service.
     */
    void startAndBindAudio(Intent intent) {
        startService(intent);
        if(!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateProgressBar();
        }

    }

    /**
     * Recomputes the visibility of the download, cancel and delete items from the cache state of
     * the shown track. invalidateOptionsMenu is called only when at least one item changed, which
     * makes onPrepareOptionsMenu set the items again. Example: a downloadable, uncached item in
     * DOWNLOADING shows cancel and hides download (canDownload excludes DOWNLOADING) and delete
     * (not cached).
     */
    final void updateMenuItems() {
        if(cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean menuChanged = false;
            boolean visible;
            boolean okayToDisplay = false;
            // okayToDisplay needs an item that is cacheable and not yet cached. The download and
            // cancel items below are additionally gated on it.
            boolean canDelete = item != null && item.isDownloadable() && !cacheService.isCached(uri);
            if(canDelete) {
                okayToDisplay = true;
            }

            if(downloadItem != null) {
                visible = downloadItem.isVisible();
                canDelete = okayToDisplay && this.canDownload(uri);
                if(visible != canDelete) {
                    downloadItem.setVisible(canDelete);
                    menuChanged = true;
                }
            }

            if(cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                // Cancel is offered only while the cache reports DOWNLOADING for the shown URI.
                canDelete = okayToDisplay && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                if(visible != canDelete) {
                    cancelDownloadItem.setVisible(canDelete);
                    menuChanged = true;
                }
            }

            if(deleteItem != null) {
                visible = deleteItem.isVisible();
                // Delete needs the file to be cached, the opposite of the okayToDisplay condition,
                // so delete never shows together with download or cancel.
                canDelete = item != null && item.isDownloadable() && cacheService.isCached(this.getCurrentUri());
                if(visible != canDelete) {
                    deleteItem.setVisible(canDelete);
                    menuChanged = true;
                }
            }

            if(menuChanged) {
                this.invalidateOptionsMenu();
            }
        } else {
            // Without a bound cache or a playlist, nothing can be downloaded or deleted, so all
            // three items are hidden.
            boolean mustInvalidate = false;
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                mustInvalidate = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                mustInvalidate = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                mustInvalidate = true;
            }

            if(mustInvalidate) {
                this.invalidateOptionsMenu();
            }
        }

    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack, so comparisons against
     * broadcast URIs never match in that case.
     */
    final String getCurrentUri() {
        AudioItem item = playlist != null?playlist.getItem(currentTrack):null;
        return item != null?item.getUri():"";
    }

    /**
     * Starts playback of the shown track in a way that depends on where the audio comes from.
     * Local files and live streams play directly. Remote downloadable items play from the cache
     * when cached, stream when the mode is STREAM, or else start a download. Remote items that are
     * unavailable or not downloadable do nothing. In each play path the seek bar position is sent
     * as SEEK_TO and also stored as cache progress, so playback resumes where the bar stands.
     */
    void playWith(PlayMode playMode) {
        if(playlist != null && playlist.isValidIndex(currentTrack)) {
            // A bound service is given this playlist and made active before the PLAY intent
            // arrives, so TRACK_INDEX refers to this playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            Intent playIntent;
            int seekPos;
            String uri;
            if(item != null) {
                if(!item.isLocal() && !item.getTrackType().isLiveStream()) {
                    if(!item.isUnavailable() && item.isDownloadable()) {
                        if(cacheService != null) {
                            if(cacheService.isCached(item.getUri())) {
                                playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                                seekPos = this.getSeekPosition();
                                playIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPos);
                                cacheService.setProgress(item.getUri(), seekPos);
                                // When the service is already streaming this URI the status stays
                                // STREAMING, even though the file is now cached.
                                if(audioService != null && this.isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                    this.setStatus(CacheStatus.STREAMING);
                                } else {
                                    this.setStatus(CacheStatus.PLAYING);
                                }

                                this.startAndBindAudio(playIntent);
                            } else if(playMode == PlayMode.STREAM) {
                                playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                                seekPos = this.getSeekPosition();
                                playIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPos);
                                cacheService.setProgress(item.getUri(), seekPos);
                                // The mirror case: a service already playing the local file of
                                // this URI keeps the status PLAYING instead of STREAMING.
                                if(audioService != null && this.isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                                    setStatus(CacheStatus.PLAYING);
                                } else {
                                    setStatus(CacheStatus.STREAMING);
                                }

                                this.startAndBindAudio(playIntent);
                            } else if(canDownload(item.getUri())) {
                                uri = item.getUri();
                                if(uri != null && uri.length() > 0) {
                                    if(StorageChecker.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.getUri(), getSeekPosition());
                                        // Same arguments as context item 11, download and play. A
                                        // false result is reported to the user as a download that
                                        // could not start.
                                        if(!cacheService.download(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and live streams bypass the cache; the cache, when bound, only
                    // records the starting position.
                    playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                    seekPos = this.getSeekPosition();
                    playIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekPos);
                    if(cacheService != null) {
                        cacheService.setProgress(item.getUri(), seekPos);
                    }
                    setStatus(CacheStatus.PLAYING);
                    this.startAndBindAudio(playIntent);
                }
            }
        }

    }

    /**
     * Milliseconds from the seek bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null?this.seekBar.getProgress():0;
    }

    /**
     * onCreateContextMenu can add the same id from more than one branch, so an id already in the
     * menu is not added twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }

    }

    void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * The bar is visible only while downloaded < total and is hidden once they meet. Example: 500
     * of 1000 shows at half; 1000 of 1000 hides it. 0 and 8 are View.VISIBLE and View.GONE.
     */
    void updateDownloadProgress(int downloadedKb, int totalKb) {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setMax(totalKb);
            this.downloadProgress.setProgress(downloadedKb);
            this.downloadProgress.setVisibility(downloadedKb < totalKb?0:8);
        }

    }

    /**
     * Builds the context menu with ids 11 to 19, which onContextItemSelected handles. Downloadable
     * items not yet cached get download, cancel and stream choices. Cached or non-downloadable
     * items get play, pause and stop. Rewind and delete are added after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without a bound cache or a playlist, the menu has only its header.
            if(this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.currentTrack);
                if(item != null && item.isDownloadable() && !this.cacheService.isCached(this.getCurrentUri())) {
                    if(downloadEnabled && this.canDownload(this.getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(this.isQueued(this.getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String status = this.getCurrentUri();
                    boolean canPlay = false;
                    if(this.cacheService != null) {
                        CacheStatus currentStatus = this.cacheService.getStatus(status);
                        // Streaming is offered only when the item is in none of the five active or
                        // finished states, for example NONE, QUEUED or CANCELLED.
                        if(currentStatus != CacheStatus.STREAMING && currentStatus != CacheStatus.DOWNLOADING && currentStatus != CacheStatus.DOWNLOADED && currentStatus != CacheStatus.PLAYING && currentStatus != CacheStatus.PAUSED) {
                            canPlay = true;
                        }
                    }

                    if(canPlay) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is true only with a non-null audioService, so the
                    // isPlaying call after it cannot run on null.
                    if(this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(this.audioService != null) {
                    if(!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind only makes sense once the bar has moved past 0.
                if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if(this.cacheService.isCached(this.getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * True when the service holds this playlist and is on the shown track, whether playing, paused
     * or stopped.
     */
    boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack);
    }

    /**
     * False when the cache is unbound, because the status stays null.
     */
    private boolean isQueued(String uri) {
        CacheStatus status = null;
        if(this.cacheService != null) {
            status = this.cacheService.getStatus(uri);
        }

        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * False when the cache is unbound; otherwise true unless the item is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Example: PAUSED or CANCELLED gives true.
     */
    private boolean canDownload(String uri) {
        CacheStatus status = null;
        if(this.cacheService != null) {
            status = this.cacheService.getStatus(uri);
        }

        return this.cacheService != null && status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Like isCurrentTrackPlaying but for any track of this playlist, which stop and rewind need.
     */
    private boolean isPlayingPlaylistItem() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Inflates the options menu and keeps references to the go-to-track, download, cancel and
     * delete items, so later updates can change their visibility without a rebuild. When sharing
     * is enabled, the share text is composed from the shown item; otherwise the share item is
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getSupportMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if(provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // Stays empty if the playlist has no item at currentTrack.
                    String text = "";
                    String sharePrefix = this.getTitle().toString();
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if(item != null) {
                            text = item.getTitle();
                            boolean hasSubtitle = false;
                            boolean hasSubsubtitle = false;
                            boolean hasDate = false;
                            String subtitle = item.getArtist();
                            String subsubtitle = item.getAlbum();
                            String dateString = item.getPubDate();
                            if(subtitle != null && subtitle.length() > 0) {
                                hasSubtitle = true;
                            }

                            if(subsubtitle != null && subsubtitle.length() > 0) {
                                hasSubsubtitle = true;
                            }

                            if(dateString != null && dateString.length() > 0) {
                                hasDate = true;
                            }

                            // The parenthesis lists whichever of artist, album and parsed date
                            // exist, separated by commas. Example: title "T", artist "A", no album
                            // and a parseable date give "T (A, <date>)", and the URI follows after
                            // a space.
                            if(hasSubtitle || hasSubsubtitle || hasDate) {
                                text = text + " (";
                                if(hasSubtitle) {
                                    text = text + subtitle;
                                    if(hasSubsubtitle) {
                                        text = text + ", " + subsubtitle;
                                    }

                                    if(hasDate) {
                                        Date dt = DateParser.parse(dateString);
                                        if(dt != null) {
                                            text = text + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(hasSubsubtitle) {
                                    text = text + subsubtitle;
                                    if(hasDate) {
                                        Date dt = DateParser.parse(dateString);
                                        if(dt != null) {
                                            text = text + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }

                                // With a date but neither artist nor album, the date alone goes in
                                // the parenthesis, without a leading comma.
                                if(hasDate && !hasSubtitle && !hasSubsubtitle) {
                                    Date dt = DateParser.parse(dateString);
                                    if(dt != null) {
                                        text = text + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                text = text + ")";
                            }

                            text = text + " ";
                            text = text + item.getUri();
                        }
                    } else {
                        // Without a playlist, the share text is just the screen title.
                        text = sharePrefix;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, text));
                    provider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(mi, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Null and empty never match, which pairs with getCurrentUri returning "" when no item is
     * shown.
     */
    final boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    final void setStatusText(String status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(status);
        }

    }

    /**
     * STOPPED and READY clear the line; every other status shows its label.
     */
    final void setStatus(CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Shows go-to-track when the service plays this playlist but the playlist's current index is
     * not the shown track. invalidateOptionsMenu runs only when the visibility actually changes.
     */
    final void updateOptionsMenu() {
        boolean newVisible = false;
        if(this.goToTrackItem != null) {
            boolean currentVisible = this.goToTrackItem.isVisible();
            if(this.audioService != null && this.currentTrack != -1 && this.isPlayingPlaylistItem() && (this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrack)) {
                newVisible = true;
            }

            if(currentVisible != newVisible) {
                this.goToTrackItem.setVisible(newVisible);
                this.invalidateOptionsMenu();
            }
        }

    }

    /**
     * Exactly one of play and pause is visible, and the container's click does what the visible
     * button does. 8 and 0 are View.GONE and View.VISIBLE.
     */
    final void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(isPlaying?8:0);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying?0:8);
        }

    }

    final void setCurrentTime(String text) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeText != null) {
            currentTimeText.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeText != null) {
            totalTimeText.setText(text);
        }

    }

    /**
     * Dialog id 0 comes from DialogFactory; other ids go to the framework.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 0:
            DialogFactory.prepareDialog(dialog);
        default:
        }
    }

    /**
     * Download and delete call the cache service directly when it is bound; otherwise they send an
     * intent carrying the URI, so the service handles it after starting. Go-to-track jumps to the
     * playlist's current index. Rewind also clears that item's stored progress.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case R.id.stop:
            if(this.isPlayingPlaylistItem()) {
                Intent playIntent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(playIntent);
            }
            break;
        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            break;
        case R.id.download:
            if(this.cacheService != null) {
                // Same arguments as context item 12, download without play.
                this.cacheService.download(this.getCurrentUri(), false, false);
            } else {
                Intent downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                downloadIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            break;
        case R.id.cancel_download:
            if(this.cacheService != null) {
                this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
        case R.id.delete:
            if(this.cacheService != null) {
                this.cacheService.deleteItem(this.getCurrentUri());
            } else {
                Intent deleteIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                startService(deleteIntent);
            }
            break;
        case R.id.goto_current_track:
            if(this.playlist != null) {
                int current = this.playlist.getCurrentIndex();
                if(current != -1) {
                    showTrack(current);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.rewind:
            // Rewind seeks the service to 0 and clears the stored progress of the playlist's
            // current item. The seek bar is reset only if that item is also the one shown.
            if(this.isPlayingPlaylistItem()) {
                this.audioService.seekTo(0);
                if(this.cacheService != null && this.playlist != null) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    if(currentItem != null) {
                        this.cacheService.setProgress(currentItem.getUri(), 0);
                    }
                }

                if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;
        default:
            // Items not listed here are offered to ActionBarHelper first and reach the superclass
            // only if it does not handle them.
            if(!ActionBarHelper.handleMenuItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    /**
     * Runs before the menu is shown and after each invalidateOptionsMenu. Go-to-track is visible
     * when the service holds this playlist and its current index is set and differs from the shown
     * track. The download items are shown only with downloadEnabled, a bound cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean newVisible;
        if(this.goToTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                newVisible = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                boolean newVisible1 = newVisible && current != -1 && current != this.currentTrack;
                this.goToTrackItem.setVisible(newVisible1);
            } else {
                this.goToTrackItem.setVisible(false);
            }
        }

        if(downloadEnabled && this.cacheService != null && this.playlist != null) {
            String cancelUri = this.getCurrentUri();
            AudioItem cancelItem = this.playlist.getItem(this.currentTrack);
            newVisible = cancelItem != null && cancelItem.isDownloadable() && !this.cacheService.isCached(cancelUri);
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(newVisible && this.canDownload(cancelUri));
            }

            if(this.cancelDownloadItem != null) {
                // Cancel here also covers QUEUED through isQueued, not only DOWNLOADING.
                this.cancelDownloadItem.setVisible(newVisible && this.isQueued(cancelUri));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(cancelItem != null && cancelItem.isDownloadable() && this.cacheService.isCached(this.getCurrentUri()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * No stored progress resets the seek bar and time, so that they do not keep another episode's
     * position.
     */
    final void updateProgress(String uri) {
        if(cacheService != null) {
            int position = cacheService.getProgress(uri);
            // A stored position of 0 is treated like none and resets the display.
            if(position > 0 && this.getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                resetProgress();
            }
        }

    }

    /**
     * Also serves as the stopped look used by the receivers and updatePlaybackState.
     */
    final void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Always looks up the seek bar again, since onStop drops the field. When the service is
     * prepared and on the shown track, it shows the live position and duration and schedules
     * progressUpdater while playing. Otherwise it shows the position stored in the cache for the
     * shown track. In both cases it re-attaches the seek listener and sets the play/pause buttons.
     */
    final void updateProgressBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(seekBar != null && this.audioService != null) {
            boolean updateTimer = false;
            if(this.playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack) {
                updateTimer = true;
            }

            int pos;
            int seekPos;
            if(this.audioService.isPrepared() && updateTimer) {
                // Max and progress are both in milliseconds from the service, matching
                // formatMillis.
                this.seekBar.setMax(this.audioService.getDuration());
                pos = this.audioService.getPosition();
                if(pos > 0) {
                    this.seekBar.setProgress(pos);
                    this.setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                seekPos = this.audioService.getDuration();
                if(seekPos > 0) {
                    this.setTotalTime(TimeFormatter.formatMillis(seekPos));
                } else {
                    this.setTotalTime("0:00");
                }

                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem currentAudioItem = this.playlist != null?this.playlist.getItem(this.currentTrack):null;
                if(this.cacheService != null && currentAudioItem != null) {
                    pos = this.cacheService.getProgress(currentAudioItem.getUri());
                    if(pos > 0) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or item, only the bar is reset; the time text stays as it
                    // is.
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new Podcast9926_Episode$SeekListener(this));
            // Pause shows only if the service is playing this very track; playing another track
            // shows play.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && updateTimer);
        }

    }

    final void startTimer() {
        // Starts only after currentTimeText has been found, which setCurrentTime does on first
        // use.
        if(this.progressTimer != null && currentTimeText != null) {
            this.progressTimer.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    final void pauseTimer() {
        if(this.progressTimer != null) {
            this.progressTimer.stop();
        }

    }

    /**
     * Displays the playlist item at the given index and syncs status, progress, menus and buttons
     * with the services. An index with no item changes nothing, not even currentTrack.
     * currentTrack is set first because getCurrentUri and the later steps read it.
     */
    final void showTrack(int track) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(track);
            if(item != null) {
                this.currentTrack = track;
                String title = item.getTitle();
                String description = item.getDescription();
                String extra = "";
                if(item.getPubDate() != null && item.getPubDate().length() > 0) {
                    Date dt = DateParser.parse(item.getPubDate());
                    Date curTime = new Date();
                    if(dt != null) {
                        // The publish date is shown relative to now with one-minute resolution; an
                        // unparseable date is shown as its raw string.
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), curTime.getTime(), 60000L, 327680);
                        extra = relativeDate.toString();
                    } else {
                        extra = item.getPubDate();
                    }
                }

                TextView titleText = (TextView)this.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)this.findViewById(R.id.track_text);
                String trackTextString;
                if(this.currentTrack != -1 && this.playlist != null) {
                    // The position is shown one-based. Example: index 0 of 10 items reads "1 of
                    // 10".
                    trackTextString = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrack + 1), Integer.valueOf(this.playlist.size())});
                    if(trackText != null) {
                        trackText.setText(trackTextString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if(trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)this.findViewById(R.id.date_text);
                if(extra == null || extra.length() <= 0) {
                    if(dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                } else {
                    if(dateText != null) {
                        dateText.setText(extra);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                TextView text = (TextView)this.findViewById(R.id.description_text);
                if(text != null) {
                    if(description != null) {
                        text.setText(description);
                    } else {
                        text.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeadingText = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                trackTextString = "";
                if(trackTextString.length() > 0) {
                    if(artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(trackTextString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                this.updateStatus(item.getUri());
                // Item duration is in seconds while the seek bar works in milliseconds. Example:
                // 90 s sets max 90000.
                if(item.getDuration() > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // Runs after the max is set, so the stored position lands on the correct scale.
                this.updateProgress(item.getUri());

                this.updateOptionsMenu();
                this.updateMenuItems();
                if(this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                    // Same four-state handling as updatePlaybackState, taken from the service's
                    // current state instead of a broadcast.
                    PlaybackState state = this.audioService.getState();
                    if(state == PlaybackState.Playing) {
                        this.updateProgressBar();
                        this.startTimer();
                        this.setStatus(this.getStatusOrDefault(this.getCurrentUri(), CacheStatus.PLAYING));
                    } else if(state == PlaybackState.Paused) {
                        this.pauseTimer();
                        this.setStatus(CacheStatus.PAUSED);
                    } else if(state == PlaybackState.Stopped) {
                        this.resetProgress();
                        this.startTimer();
                        this.setStatus(this.getStatusOrDefault(this.getCurrentUri(), CacheStatus.STOPPED));
                    } else if(state == PlaybackState.Preparing) {
                        this.startTimer();
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            if(audioItem != null && audioItem.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(audioItem.getUri()))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                Analytics.trackEvent("Podcast (" + ActionBarHelper.getPodcastTitle(this, this.podcastId) + ")", "Show Track", title);
            }
        }

    }

    /**
     * A NONE status, or an unbound cache, falls back to the given default.
     */
    final CacheStatus getStatusOrDefault(String uri, CacheStatus defaultStatus) {
        CacheStatus result = this.cacheService != null?this.cacheService.getStatus(uri):CacheStatus.NONE;
        return result != CacheStatus.NONE?result:defaultStatus;
    }

    /**
     * Drives buttons, timer and status from a playback state. Playing refreshes the bar and
     * prefers the cached status. Paused stops the timer. Stopped resets progress. Preparing shows
     * buffering only for downloadable items not yet cached, that is when the audio is being
     * streamed.
     */
    final void updatePlaybackState(PlaybackState state) {
        this.updatePlayPauseButtons(state == PlaybackState.Playing);
        if(state == PlaybackState.Playing) {
            this.updateProgressBar();
            this.startTimer();
            this.setStatus(this.getStatusOrDefault(this.getCurrentUri(), CacheStatus.PLAYING));
        } else if(state == PlaybackState.Paused) {
            this.pauseTimer();
            this.setStatus(CacheStatus.PAUSED);
        } else if(state == PlaybackState.Stopped) {
            this.resetProgress();
            this.startTimer();
            this.setStatus(this.getStatusOrDefault(this.getCurrentUri(), CacheStatus.STOPPED));
        } else if(state == PlaybackState.Preparing) {
            this.startTimer();
            if(playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if(item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(item.getUri()))) {
                    this.setStatusText(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * When the audio service is bound, its current position is stored together with the status; -1
     * marks it unbound, and then only the status is stored.
     */
    final void updateCacheStatus(String uri, CacheStatus status) {
        if(uri != null && this.cacheService != null && this.playlist != null) {
            int seekPos = -1;
            if(this.audioService != null) {
                seekPos = this.audioService.getPosition();
            }

            if(seekPos != -1) {
                this.cacheService.updateStatus(uri, seekPos, status);
            } else {
                this.cacheService.setStatus(uri, status);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHooks.onResume(this);
    }

    /**
     * Read back in onCreate as the track to show again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    /**
     * Loads the playlist, shows the track from currentTrack or the intent, reads the play mode,
     * binds both services, registers the receivers and refreshes the progress bar. The binding
     * flags prevent a second bind while a first is pending, and the null checks register each
     * receiver only once until onStop clears it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        if(this.playlist == null) {
            this.playlist = Podcast9926_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast9926_PlaylistManager.getCurrentPlaylist();
        }

        int trackIndex;
        if(this.playlist != null) {
            if(this.currentTrack != -1) {
                showTrack(this.currentTrack);
            } else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);
        Intent playIntent;
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // PLAYER_TYPE 2 identifies this screen's player to the audio service.
            playIntent = new Intent("teldedor.burmeseradio.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
            this.bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if(!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            playIntent = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(playIntent, this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioReceiver == null) {
            // Only the actions listed in each filter reach the matching receiver.
            filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Podcast9926_Episode$AudioServiceReceiver(this);
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new Podcast9926_Episode$FileDownloaderReceiver(this);
            if(this.downloaderReceiver != null) {
                this.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast9926_Episode$AudioCacheServiceReceiver(this);
            if(this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, filter);
            }
        }

        this.updateProgressBar();
        Analytics.startSession(this, "Podcast Episode");
    }

    /**
     * Saves the cache under this podcast's file name, the same name the cache receiver matches for
     * LOADED, directly or through a SAVE_CACHE intent. Then it unbinds, unregisters and drops the
     * views so onStart rebuilds everything.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.cacheService != null) {
            this.cacheService.saveCache("Podcast9926_cache.dat");
        } else {
            Intent saveIntent = new Intent("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("teldedor.burmeseradio.extra.FILENAME", "Podcast9926_cache.dat");
            this.startService(saveIntent);
        }

        // Unbinding also covers a bind still in progress, and the service reference is cleared so
        // later calls take the unbound paths.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if(this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropped so the lazy lookups find the views again after the screen returns.
        this.statusText = null;
        this.seekBar = null;
        ActivityHooks.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        // Clears the background image's drawables so the view no longer holds them.
        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }

    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        this.finish();
    }

    /**
     * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream regardless of preference, 15 play with the preferred mode, 16 pause, 17 stop, 18
     * rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case 11:
            if(this.cacheService != null) {
                this.cacheService.download(this.getCurrentUri(), false, true);
            } else {
                Intent downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                // AUTOPLAY true makes the cache receiver start playback once the download
                // finishes.
                downloadIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
            }

            Analytics.trackEvent("Podcast Episode", "Play", "Podcast9926");
            break;
        case 12:
            if(this.cacheService != null) {
                this.cacheService.download(this.getCurrentUri(), false, false);
            } else {
                Intent downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                downloadIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
            }
            break;
        case 13:
            if(this.cacheService != null) {
                this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
        case 14:
            this.playWith(PlayMode.STREAM);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast9926");
            break;
        case 15:
            this.playWith(this.playMode);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast9926");
            break;
        case 16:
            if(this.isCurrentTrackPlaying()) {
                this.pausePlayback();
            }
            break;
        case 17:
            if(this.isPlayingPlaylistItem()) {
                Intent playIntent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(playIntent);
            }
            break;
        case 18:
            if(this.isPlayingPlaylistItem()) {
                this.audioService.seekTo(0);
                if(this.cacheService != null && this.playlist != null) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    if(currentItem != null) {
                        this.cacheService.setProgress(currentItem.getUri(), 0);
                    }
                }

                if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;
        case 19:
            if(this.cacheService != null) {
                this.cacheService.deleteItem(this.getCurrentUri());
            } else {
                Intent deleteIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                this.startService(deleteIntent);
            }
            break;
        default:
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Looks up the seek bar lazily, since onStop drops the field; returns null when the layout has
     * none.
     */
    final SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

}
