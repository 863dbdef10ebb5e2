/*
 * Activity that shows one episode of a podcast playlist, with play, pause, stream, download,
 * cancel, delete and rewind controls. onStart gets the playlist from Podcast15827_PlaylistManager
 * and shows the saved or requested track. It binds AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves the cache file and undoes all of this. Play
 * requests go through startPlayback, which plays a cached or local file, streams, or starts a
 * download, and sends playback requests to AudioService as intents. trackIndex, playlist, the
 * service references and downloadProgress are package-private because the receivers read and write
 * them directly.
 */
package teldedor.burmeseradio;

import android.app.Dialog;
import android.content.Context;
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

public class Podcast15827_Episode extends SherlockActivity {
    /**
     * Shared by all instances; onCreate uses it only to resolve the "list" resource passed to the
     * action bar setup.
     */
    private static ThemeHelper resourceHelper = new ThemeHelper();

    /**
     * -1 means the title index has not been looked up yet. onCreate resolves it, and a negative
     * result leaves app_name as the title.
     */
    int titleIndex = -1;
    /**
     * Playlist position of the shown episode; -1 means none. It is saved under "Track" and read
     * back in onCreate.
     */
    int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Static flag that gates the download and download-and-play context entries, and the option
     * menu's download, cancel and delete items in onPrepareOptionsMenu.
     */
    private static boolean downloadActionsEnabled = false;

    Playlist playlist;
    AudioService audioService;
    /**
     * Set when bindService is called so that onStart does not bind twice while a connection is
     * pending; onStop unbinds when either this flag or audioServiceBound is set, then clears both.
     */
    private boolean audioServiceBinding;
    boolean audioServiceBound;
    AudioCacheService cacheService;
    /**
     * Same role for the cache service as audioServiceBinding has for the audio service.
     */
    private boolean cacheServiceBinding;
    boolean cacheServiceBound;
    private Podcast15827_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast15827_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast15827_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    boolean cacheReceiverRegistered;

    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Looked up by the receivers on first use and kept here; it stays null while the layout lacks
     * the view.
     */
    ProgressBar downloadProgress;

    /**
     * Mode used by the Play context entry (id 15). onStart replaces it from PodcastPreferences
     * each time.
     */
    PlayMode playerMode = PlayMode.STREAM;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch views.
     */
    final Handler handler = new Handler();
    private Podcast15827_Episode$PlayClickListener playClickListener = new Podcast15827_Episode$PlayClickListener(this);
    private Podcast15827_Episode$PauseClickListener pauseClickListener = new Podcast15827_Episode$PauseClickListener(this);
    private ServiceConnection audioConnection = new Podcast15827_Episode$AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Podcast15827_Episode$CacheServiceConnection(this);
    /**
     * Drives periodic position updates; startProgressTimer and stopProgressTimer are its only
     * callers here.
     */
    private PositionTimer progressTimer = new PositionTimer(new Podcast15827_Episode$PositionUpdater(this));
    Runnable progressRunnable = new ProgressRunnable(this);

    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    public Podcast15827_Episode() {
    }

    /**
     * Finds the seek bar on first use and keeps it until onStop clears the field; returns null if
     * the layout has none, and callers then use seekBar directly.
     */
    final SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Returns the cache's status for uri unless the cache is unbound or reports NONE; then
     * fallback is used. For example, an uncached track that is playing gives PLAYING, while a
     * downloaded one keeps DOWNLOADED.
     */
    final CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
        CacheStatus status;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(uri);
        } else {
            status = CacheStatus.NONE;
        }

        if (status == CacheStatus.NONE) {
            status = fallback;
        }

        return status;
    }

    /**
     * Makes the item at index the shown track and fills in its title, position, date, description
     * and artist rows. An index the playlist has no item for changes nothing, not even trackIndex.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.getTitle();
                String description = item.getDescription();
                // artist stays empty in this method, so the artist heading, line and text are
                // hidden below; it also serves as the empty date text when there is no pub date.
                String artist = "";
                String dateText;
                if (item.getPubDate() != null && item.getPubDate().length() > 0) {
                    // If the date cannot be parsed the raw pub date string is shown. Otherwise a
                    // relative span such as "3 days ago" is built, with a minimum resolution of
                    // 60000 ms, one minute.
                    Date pubDate = DateParser.parse(item.getPubDate());
                    Date now = new Date();
                    dateText = item.getPubDate();
                    if (pubDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), 60000L, 327680).toString();
                    }
                } else {
                    dateText = artist;
                }

                TextView textView = (TextView)this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The position is shown 1-based: trackIndex 0 in a 12-item playlist fills
                    // x_of_y with 1 and 12.
                    String trackText = this.getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)this.findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)this.findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows no_description, while an empty one is set as is.
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and saved position are applied before the play state below, so a playing
                // track's live position overwrites the saved one in refreshProgress.
                this.updateCacheStatus(item.getUri());
                // The item duration is in seconds and the seek bar works in milliseconds, so 90
                // seconds gives a max of 90000. A duration of 0 or less keeps the previous max and
                // total text.
                if (item.getDuration() > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                this.restoreProgress(item.getUri());

                this.updateGotoTrackItem();
                this.updateMenuItems();
                // Without a bound audio service the buttons and status keep what updateCacheStatus
                // set. With one, the branches below apply the same state rules as the
                // STATE_CHANGED handler in AudioServiceReceiver.
                if (this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                    PlaybackState state = this.audioService.getState();
                    if (state == PlaybackState.Playing) {
                        this.refreshProgress();
                        this.startProgressTimer();
                        this.updateStatusText(this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        this.stopProgressTimer();
                        this.updateStatusText(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        this.resetProgress();
                        this.startProgressTimer();
                        this.updateStatusText(this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        this.startProgressTimer();
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                            if (currentItem != null && currentItem.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(currentItem.getUri()))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The event category is built from the podcast title found through titleIndex.
                Analytics.trackEvent("Podcast (" + ActionBarHelper.getPodcastTitle(this, this.titleIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Starting the service with the intent delivers the command; binding with the same intent
     * follows only when not bound. When already bound, the seek bar is refreshed from the live
     * player instead.
     */
    void startAudioService(Intent intent) {
        this.startService(intent);
        if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.refreshProgress();
        }
    }

    /**
     * Adds an entry only if its id is not yet in the menu, so repeated calls never duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the text and every other status shows its label. The view is looked
     * up once and kept until onStop clears it.
     */
    void updateStatusText(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Does nothing unless trackIndex is valid for the playlist. Local files and assets always
     * play. Remote items that are live streams or not downloadable get no action. Other remote
     * items play if cached, stream in STREAM mode, or are otherwise downloaded.
     */
    void startPlayback(PlayMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The bound service gets this playlist, a refresh and the active flag before any PLAY
            // intent is sent; with no bound service these steps are skipped and only the intent
            // goes out.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.refresh();
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
                        if (this.cacheService != null) {
                            Intent intent;
                            if (this.cacheService.isCached(item.getUri())) {
                                intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                                // The seek bar value in ms is sent as SEEK_TO and also stored as
                                // the item's saved progress, so restoreProgress later shows the
                                // same point.
                                int seekTo = this.getSeekProgress();
                                intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
                                this.cacheService.setProgress(item.getUri(), seekTo);
                                // The status says STREAMING if the service is already streaming
                                // this URI, and PLAYING otherwise.
                                if (this.audioService != null && this.isCurrentUri(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                    this.updateStatusText(CacheStatus.STREAMING);
                                } else {
                                    this.updateStatusText(CacheStatus.PLAYING);
                                }

                                this.startAudioService(intent);
                            } else if (mode == PlayMode.STREAM) {
                                intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                                int seekTo = this.getSeekProgress();
                                intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
                                this.cacheService.setProgress(item.getUri(), seekTo);
                                // The reverse of the cached case: PLAYING if the service already
                                // plays this URI from a local file, STREAMING otherwise.
                                if (this.audioService != null && this.isCurrentUri(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocalFile()) {
                                    this.updateStatusText(CacheStatus.PLAYING);
                                } else {
                                    this.updateStatusText(CacheStatus.STREAMING);
                                }

                                this.startAudioService(intent);
                            } else if (this.isDownloadable(item.getUri())) {
                                String uri = item.getUri();
                                if (uri != null && uri.length() > 0) {
                                    // The current seek position is saved before the download, and
                                    // download gets true as its third argument, the same call as
                                    // the download-and-play entry. Without external storage, only
                                    // a toast is shown.
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        this.cacheService.setProgress(item.getUri(), this.getSeekProgress());
                                        if (!this.cacheService.download(uri, false, true)) {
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
                    // Local files and assets skip every cache check; the cache, if bound, only
                    // records the start position.
                    Intent intent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
                    int seekTo = this.getSeekProgress();
                    intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.getUri(), seekTo);
                    }
                    this.updateStatusText(CacheStatus.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }

    }

    /**
     * Shows exactly one of the play and pause buttons and points the shared buttons area at the
     * matching listener: pause while playing, play otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * True only when the cache is bound and the status is none of QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING, so for example NONE, CANCELLED or ERROR allow a new download. An unbound cache
     * gives false.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (this.cacheService != null) {
            CacheStatus status = this.cacheService.getStatus(uri);
            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                downloadable = true;
            }
        }

        return downloadable;
    }

    /**
     * True when the audio service holds this playlist, whatever track it is on.
     * isPlayingCurrentTrack additionally needs the service's track index to equal trackIndex.
     */
    private boolean isPlaylistTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; an unbound cache gives false.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean pending = false;
        if (this.cacheService != null) {
            CacheStatus status = this.cacheService.getStatus(uri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                pending = true;
            }
        }

        return pending;
    }

    boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex;
    }

    /**
     * Null and empty strings never match, because getCurrentUri() returns "" when there is no
     * track.
     */
    final boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    /**
     * Acts only when the service is on this playlist and track. The cache is marked PAUSED before
     * the PAUSE intent is sent.
     */
    final void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("teldedor.burmeseradio.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
        }

    }

    final void setStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(text);
        }

    }

    /**
     * The seek position in ms, or 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * With no cache service bound, the status text is left as it was.
     */
    final void updateCacheStatus(String uri) {
        if (this.cacheService != null) {
            this.updateStatusText(this.cacheService.getStatus(uri));
        }

    }

    /**
     * Returns "" rather than null when the playlist or item is missing, so callers can call equals
     * on the result.
     */
    final String getCurrentUri() {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * No saved progress resets the seek bar, so that it does not keep another episode's position.
     */
    final void restoreProgress(String uri) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatMillis(progress));
            } else {
                this.resetProgress();
            }
        }

    }

    /**
     * The item is hidden when there is no service, no shown track, the service is on another
     * playlist, or the playlist's current index is the shown track. The menu is invalidated only
     * when visibility actually flips.
     */
    final void updateGotoTrackItem() {
        if (this.goToCurrentTrackItem != null) {
            boolean wasVisible = this.goToCurrentTrackItem.isVisible();
            boolean visible = true;
            if (this.audioService == null || this.trackIndex == -1 || !this.isPlaylistTrackActive() || this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex) {
                visible = false;
            }

            if (wasVisible != visible) {
                this.goToCurrentTrackItem.setVisible(visible);
                this.invalidateOptionsMenu();
            }
        }

    }

    private void setTotalTime(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    /**
     * Recomputes the download, cancel and delete items and calls invalidateOptionsMenu once at the
     * end, only if one of them changed; that call also runs onPrepareOptionsMenu again.
     */
    final void updateMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean remoteNotCached;
            // remoteNotCached marks a downloadable item that the cache does not hold; download and
            // cancel apply only to such items, and delete only to the rest.
            if (item != null && item.isDownloadable() && !this.cacheService.isCached(uri)) {
                remoteNotCached = true;
            } else {
                remoteNotCached = false;
            }

            if (this.downloadItem != null) {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean visible = false;
                if (remoteNotCached) {
                    visible = this.isDownloadable(uri);
                }

                if (wasVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                boolean visible = false;
                if (remoteNotCached) {
                    // Only DOWNLOADING shows cancel here; a QUEUED item does not.
                    visible = this.cacheService != null && this.cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                }

                if (wasVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (this.deleteItem != null) {
                boolean wasVisible = this.deleteItem.isVisible();
                boolean visible;
                if (!remoteNotCached) {
                    visible = this.cacheService.isCached(this.getCurrentUri());
                } else {
                    visible = false;
                }

                if (wasVisible != visible) {
                    this.deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or playlist, all three items are hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.invalidateOptionsMenu();
        }

    }

    final void setCurrentTime(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Zeroes the seek bar and time text; unlike refreshProgress, it reuses a kept seekBar
     * reference instead of looking it up again.
     */
    final void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on every call and does nothing more without a bound audio
     * service. When the player has prepared the shown track, max and position come from it in ms,
     * and a position of 65000 is shown through formatMillis(65000).
     */
    final void refreshProgress() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex;
            if (this.audioService.isPrepared() && isCurrentTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // While the player runs, the first progress tick is posted to the seek bar's
                    // queue one second later.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                // Not playing this track: show the position saved in the cache
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                // An unbound cache or a missing item zeroes the bar but leaves the time text as it
                // was.
                if (this.cacheService != null && item != null) {
                    int savedProgress = this.cacheService.getProgress(item.getUri());
                    if (savedProgress > 0) {
                        this.seekBar.setProgress(savedProgress);
                        this.setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new Podcast15827_Episode$SeekListener replaces the previous one on every refresh.
            this.seekBar.setOnSeekBarChangeListener(new Podcast15827_Episode$SeekListener(this));
            // The pause button shows only when the service is playing the shown track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
        }

    }

    final void stopProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.stop();
        }

    }

    /**
     * Starts only once currentTimeText has been set by setCurrentTime; before that, the call does
     * nothing.
     */
    final void startProgressTimer() {
        if (this.progressTimer != null && this.currentTimeText != null) {
            this.progressTimer.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Runs the shared back hook and then finishes this activity.
        ActivityHooks.onBackPressed(this);
        this.finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = true;
        Intent intent;
        // Ids 11 to 19 are the entries added by onCreateContextMenu; any other id goes to the
        // superclass.
        switch (menuItem.getItemId()) {
            case 11:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentUri(), false, true);
                } else {
                    // With no bound cache, the request goes to AudioCacheService as a DOWNLOAD
                    // intent; AUTOPLAY true matches the third argument used when the cache is
                    // bound.
                    intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                Analytics.trackEvent("Podcast Episode", "Play", "Podcast15827");
                break;
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentUri(), false, false);
                } else {
                    intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }
                break;
            case 14:
                // Stream (14) always uses STREAM mode, while Play (15) below uses the mode read
                // from preferences in onStart.
                this.startPlayback(PlayMode.STREAM);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast15827");
                break;
            case 15:
                this.startPlayback(playerMode);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast15827");
                break;
            case 16:
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }
                break;
            case 17:
                if (this.isPlaylistTrackActive()) {
                    intent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            case 18:
                if (this.isPlaylistTrackActive()) {
                    // Seeks to 0 and clears the saved progress of the playlist's current item,
                    // which can differ from the shown track; the seek bar resets only when the
                    // shown track is the one playing.
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentUri());
                } else {
                    intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast15827);

        Analytics.init(this);
        TextView statusView = (TextView)this.findViewById(R.id.status_text);
        if (statusView != null) {
            try {
                // A parse failure is swallowed and the layout's own colour stays.
                statusView.setTextColor(ColorParser.parseColor("#4d4d4d"));
            } catch (IllegalArgumentException e) {
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Play, pause and the buttons area all open the same context menu on a long press.
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if (this.titleIndex == -1) {
            // Looked up by this activity's class name; a negative result keeps app_name as the
            // action bar title.
            this.titleIndex = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast15827");
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, resourceHelper.resolve(this, "list"));
            if (this.titleIndex >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getPodcastTitle(this, this.titleIndex));
            } else {
                ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.podcast15827_background_image);
        }

        if (savedInstanceState != null) {
            // Restores the shown track. playTrack runs here only if a playlist is already set;
            // otherwise onStart shows it.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.playTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast15827_PlaylistManager.getCurrentPlaylist();
                this.playTrack(index);
            }
        }

        ActivityHooks.onCreate(this);
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Only the header is added until both the cache service and the playlist are
            // available.
            if (this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // Remote episodes that are not cached yet get download and stream actions
                if (item != null && item.isDownloadable() && !this.cacheService.isCached(this.getCurrentUri())) {
                    if (downloadActionsEnabled && this.isDownloadable(this.getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = this.getCurrentUri();
                    boolean canStream = false;
                    CacheStatus status;
                    if (this.cacheService != null) {
                        status = this.cacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused.
                        if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService != null) {
                    if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind appears only after the seek bar has been looked up and sits past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (this.cacheService.isCached(this.getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }

            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle
        // later. When sharing is off, the share item is removed.
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    String shareText = "";
                    boolean hasAuthor = false;
                    boolean hasAlbum = false;
                    boolean hasDate = false;
                    String activityTitle = this.getTitle().toString();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        if (item != null) {
                            String itemTitle = item.getTitle();
                            String author = item.getArtist();
                            String album = item.getAlbum();
                            String pubDate = item.getPubDate();
                            if (author != null && author.length() > 0) {
                                hasAuthor = true;
                            }

                            if (album != null && album.length() > 0) {
                                hasAlbum = true;
                            }

                            if (pubDate != null && pubDate.length() > 0) {
                                hasDate = true;
                            }

                            // The suffix joins author, album and date in that order,
                            // comma-separated. For example, an author A with no album and a
                            // parsable date gives "Title (A, date)".
                            if (hasAuthor || hasAlbum || hasDate) {
                                itemTitle = itemTitle + " (";
                                if (hasAuthor) {
                                    itemTitle = itemTitle + author;
                                    if (hasAlbum) {
                                        itemTitle = itemTitle + ", " + album;
                                    }

                                    if (hasDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    itemTitle = itemTitle + album;
                                    if (hasDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle = itemTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                itemTitle = itemTitle + ")";
                            }

                            // The item URI follows the title after a space. Without a playlist
                            // only the activity title is shared, and with a playlist but no item
                            // the text stays empty.
                            String prefix = itemTitle + " ";
                            shareText = prefix + item.getUri();
                        }
                    } else {
                        shareText = activityTitle;
                    }

                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                    provider.setShareIntent(sendIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        // Drops the background image's drawables and the view reference after the activity is
        // destroyed.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent for getIntent() and takes the manager's current playlist when it
        // has one. TRACK_INDEX -1 keeps the shown track.
        if (intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast15827_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.playTrack(index);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Download here never plays afterwards: the third argument is false and the intent's
            // AUTOPLAY is false.
            case R.id.download:
            if (this.cacheService != null) {
                this.cacheService.download(this.getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
                this.startService(intent);
            }
            break;
            case R.id.cancel_download:
            if (this.cacheService != null) {
                this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
            case R.id.delete:
            if (this.cacheService != null) {
                this.cacheService.deleteItem(this.getCurrentUri());
            } else {
                Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", this.getCurrentUri());
                this.startService(intent);
            }
            break;
            case R.id.rewind:
            if (this.isPlaylistTrackActive()) {
                this.audioService.seekTo(0);
                if (this.cacheService != null && this.playlist != null) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    if (currentItem != null) {
                        this.cacheService.setProgress(currentItem.getUri(), 0);
                    }
                }

                if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;
            case R.id.goto_current_track:
            // Jumps the screen to the playlist's current track; -1 means there is none, which is
            // reported by a toast.
            if (this.playlist != null) {
                int currentIndex = this.playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    this.playTrack(currentIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.preferences:
            this.startActivity(new Intent(this, PodcastPreferences.class));
            break;
            case R.id.stop:
            if (this.isPlaylistTrackActive()) {
                Intent intent = new Intent("teldedor.burmeseradio.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
            break;
            default:
                // ActionBarHelper gets the shared items added by addMenuItems; only items it
                // does not claim go to the superclass.
                if (!ActionBarHelper.handleMenuItem(this, menuItem)) {
                    handled = super.onOptionsItemSelected(menuItem);
                }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadActionsEnabled && this.cacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean remoteNotCached;
            if (item != null && item.isDownloadable() && !this.cacheService.isCached(uri)) {
                remoteNotCached = true;
            } else {
                remoteNotCached = false;
            }

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(remoteNotCached && this.isDownloadable(uri));
            }

            if (this.cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is shown for QUEUED as well as DOWNLOADING.
                this.cancelDownloadItem.setVisible(remoteNotCached && this.isQueuedOrDownloading(uri));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(!remoteNotCached && this.cacheService.isCached(this.getCurrentUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        if (this.playlist == null) {
            this.playlist = Podcast15827_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast15827_PlaylistManager.getCurrentPlaylist();
            Playlist currentPlaylist = this.playlist;
        }

        if (this.playlist != null) {
            // A track that is already chosen, for example one restored in onCreate, takes
            // precedence over the launch intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                this.playTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.playTrack(index);
                    }
                }
            }
        }

        this.playerMode = PodcastPreferences.getPlayMode(this);
        // The binding flag prevents a second bindService between this call and its connection
        // callback; onStop clears it.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioIntent = new Intent("teldedor.burmeseradio.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver the
            // START intent as a start command, unlike startAudioService, which also calls
            // startService.
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent cacheIntent = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Receivers are created and registered only while their field is null. onStop unregisters
        // them and nulls the fields, so each start registers a fresh set.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast15827_Episode$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            filter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast15827_Episode$FileDownloaderReceiver(this);
            if (this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheReceiver == null) {
            filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast15827_Episode$AudioCacheServiceReceiver(this);
            if (this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // Without a connected audio service this only looks up the seek bar; the full refresh
        // depends on the audio service being connected.
        this.refreshProgress();

        Analytics.startSession(this, "Podcast Episode");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.cacheService != null) {
            // With the cache bound, it is saved to Podcast15827_cache.dat directly; otherwise a
            // SAVE_CACHE intent names the same file, the name AudioCacheServiceReceiver checks on
            // LOADED.
            this.cacheService.saveCache("Podcast15827_cache.dat");
        } else {
            Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("teldedor.burmeseradio.extra.FILENAME", "Podcast15827_cache.dat");
            this.startService(intent);
        }

        // Unbinding also runs while a bind is still pending, since bindService has already
        // registered the connection.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            // Nulling the reference makes the menus, receivers and playback methods treat the
            // service as unbound until the next connection.
            this.audioService = null;
        }

        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // These two views are looked up again after the next start.
        this.statusText = null;
        this.seekBar = null;
        ActivityHooks.onStop(this);
        Analytics.endSession(this);
    }
}
