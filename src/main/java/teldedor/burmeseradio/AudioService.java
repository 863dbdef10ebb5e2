package teldedor.burmeseradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist the screens hand it, one MediaPlayer for all of them. The
 * playlist object is shared with the screens: its current index and play state are kept in step
 * with the player, since the list rows draw from it. A cached copy from AudioCacheService is
 * played when one exists, else the item's own uri. Every change is reported as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "teldedor.burmeseradio.audio";
    static final int POSITION_INTERVAL_MS = 1000;
    // stands for "no item": the screens use getCurrentItem() without a null check
    private static final AudioItem NO_ITEM = new AudioItem(null, "", "", "", "", "", "", 0, "");

    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    StatefulMediaPlayer player;

    private Playlist playlist;
    // the loaded item and its index in the playlist: null and -1 until a track is loaded
    private AudioItem currentItem;
    private int trackIndex = -1;
    // the loaded source is a network url, not a file on the device
    private boolean streaming;
    // position to seek to once the player is prepared; 0 for none
    private int pendingSeek;
    // a PAUSE that came while preparing: the track ends up Paused instead of Playing
    private boolean pausePending;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private int playerType;
    private boolean active;

    private Notification notification;
    private boolean foreground;
    private Handler handler;
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private AudioCacheService cacheService;
    // true from bindService until the cache connection arrives; PLAY waits for it meanwhile
    private boolean cacheBinding;
    private Intent pendingPlay;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheBinding = false;
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            }
            if (pendingPlay != null) {
                Intent intent = pendingPlay;
                pendingPlay = null;
                play(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        playerType = getFileMode();
        player = new StatefulMediaPlayer(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // the same START intent the screens bind the cache with
        Intent cacheIntent = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, this,
                AudioCacheService.class);
        cacheBinding = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        giveUpFocus();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    /**
     * Reads PLAYER_TYPE only: PLAY intents are used to bind too, and must not play twice.
     */
    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // if the audio service gets killed before it finishes
        // then don't automatically restart the service
        return Service.START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra("teldedor.burmeseradio.extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", playerType);
        }
    }

    public String getPlayAction() {
        return "teldedor.burmeseradio.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "teldedor.burmeseradio.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "teldedor.burmeseradio.audio.action.STOP";
    }

    public String getSkipAction() {
        return "teldedor.burmeseradio.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "teldedor.burmeseradio.audio.action.REWIND";
    }

    /** PLAYER_TYPE of the radio (stream) player. */
    int getStreamMode() {
        return 1;
    }

    /** PLAYER_TYPE of the podcast (file) player, the type every screen sends. */
    int getFileMode() {
        return 2;
    }

    /**
     * Takes the screen's playlist object itself; null keeps the current one. The loaded item is
     * looked up again in the new list, by item and then by uri.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            this.playlist = playlist;
            if (currentItem != null) {
                trackIndex = playlist.indexOf(currentItem);
                if (trackIndex == -1) {
                    trackIndex = playlist.indexOfUri(currentItem.getUri());
                }
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Pushes the play state and repeat mode into the playlist and broadcasts the state. The player
     * is not touched.
     */
    public void refresh() {
        if (playlist != null) {
            playlist.setPlaybackState(playbackState);
            playlist.setRepeatMode(repeatMode);
        }
        sendState();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return playbackState != PlaybackState.Stopped && streaming;
    }

    public boolean isPlayingLocalFile() {
        return playbackState != PlaybackState.Stopped && !streaming;
    }

    /**
     * The loaded item, else the playlist's current item, else an empty item. Never null.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : NO_ITEM;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public String getNowPlayingText() {
        return currentItem != null ? getTrackTitle() : getString(R.string.no_track);
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    /** Position in ms, 0 when the player cannot tell. */
    public int getPosition() {
        return player != null && player.canPerform(MediaCommand.GET_POSITION)
                ? player.getCurrentPosition() : 0;
    }

    /** Duration in ms, 0 when the player cannot tell. */
    public int getDuration() {
        return player != null && player.canPerform(MediaCommand.GET_DURATION)
                ? player.getDuration() : 0;
    }

    /**
     * Seeks a prepared track and reports the position; while preparing, the position is applied
     * once prepared. Stopped ignores it.
     */
    public void seekTo(int ms) {
        if (playbackState == PlaybackState.Preparing) {
            pendingSeek = ms;
        } else if (player != null && player.canPerform(MediaCommand.SEEK_TO)) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /**
     * TRACK_INDEX names an index of the playlist; absent or -1 means the paused track, else the
     * playlist's current one (0 when none). The loaded track resumes if paused and plays on if
     * playing. Any other index is loaded, starting at SEEK_TO.
     */
    void play(Intent intent) {
        if (cacheBinding) {
            // the cached copy is not known yet: play once the cache service is connected
            pendingPlay = intent;
            return;
        }
        int index = intent.getIntExtra("teldedor.burmeseradio.extra.TRACK_INDEX", -1);
        int seek = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_TO", -1);
        if (index == -1) {
            if (playbackState == PlaybackState.Paused) {
                resume(seek);
                return;
            }
            index = playlist != null ? playlist.getCurrentIndex() : -1;
            if (index == -1) {
                index = 0;
            }
        }
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
        } else if (!playlist.isValidIndex(index)) {
            fail(getString(R.string.error_could_not_get_selected_item));
        } else if (index == trackIndex && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resume(seek);
            } else if (playbackState == PlaybackState.Preparing) {
                pausePending = false;
                if (seek >= 0) {
                    pendingSeek = seek;
                }
            }
        } else {
            loadTrack(index, seek);
        }
    }

    /** Plays intent.getData() on its own, outside the playlist. */
    void playUrl(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        resetPlayer();
        currentItem = null;
        trackIndex = -1;
        pendingSeek = 0;
        String src = intent.getData().toString();
        try {
            player.setDataSource(src);
        } catch (IOException | IllegalArgumentException e) {
            fail(getString(R.string.audio_error_unable_to_play, src));
            return;
        }
        streaming = URLUtil.isNetworkUrl(src);
        onSourceChanged(src);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * @param byUser true abandons the audio focus; false (a transient focus loss) keeps it
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            if (player.canPerform(MediaCommand.PAUSE)) {
                player.pause();
            }
            setState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            sendPosition(getPosition());
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            pausePending = true;
        }
        if (byUser) {
            giveUpFocus();
        }
    }

    void stop() {
        pausePending = false;
        pendingPlay = null;
        resetPlayer();
        giveUpFocus();
        setState(PlaybackState.Stopped);
        if (currentItem != null) {
            // a stopped track starts from the beginning next time, as the screens show it
            sendPosition(0);
        }
        sendBroadcastAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        active = false;
        onPlaybackStopped();
    }

    /** The next track of the playlist, by its shuffle and repeat modes. */
    void skip() {
        if (playlist != null) {
            int from = playlist.getCurrentIndex();
            int next = playlist.advance(TrackAdvance.MANUAL);
            if (next != from && playlist.isValidIndex(next)) {
                loadTrack(next, 0);
            }
        }
    }

    /** The previous track of the playlist. */
    void rewind() {
        if (playlist != null) {
            int from = playlist.getCurrentIndex();
            int previous = playlist.previous();
            if (previous != from && playlist.isValidIndex(previous)) {
                loadTrack(previous, 0);
            }
        }
    }

    /**
     * Resets the player and opens the item at index: an asset from the playlist's folder, the
     * cached copy when its file exists, else the item's uri. Then prepares it.
     */
    private void loadTrack(int index, int seek) {
        resetPlayer();
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        trackIndex = index;
        playlist.setCurrentIndex(index);
        pendingSeek = seek > 0 ? seek : 0;
        pausePending = false;
        String src = item.getUri();
        try {
            if (item.isAsset()) {
                String folder = playlist.getId();
                if (folder != null && folder.length() > 0) {
                    src = folder + "/" + src;
                }
                AssetFileDescriptor afd = getAssets().openFd(src);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                if (cacheService != null && cacheService.isCached(src)
                        && new File(cacheService.getFilePath(src)).exists()) {
                    src = cacheService.getFilePath(src);
                }
                player.setDataSource(src);
            }
        } catch (IOException | IllegalArgumentException e) {
            fail(getString(R.string.audio_error_unable_to_play, nameOf(item)));
            return;
        }
        streaming = URLUtil.isNetworkUrl(src);
        if (pendingSeek > 0) {
            onSourceChangedAt(src, pendingSeek);
        } else {
            onSourceChanged(src);
        }
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void resetPlayer() {
        handler.removeCallbacks(positionTicker);
        if (player.canPerform(MediaCommand.RESET)) {
            player.reset();
        }
        onPlaybackReset();
    }

    /** Resumes the paused track, at seek when it is 0 or more. */
    void resume(int seek) {
        if (seek >= 0 && player.canPerform(MediaCommand.SEEK_TO)) {
            player.seekTo(seek);
        }
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** The title, or the uri of an item without one. */
    private static String nameOf(AudioItem item) {
        return item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
    }

    /** Stops, then reports the error, so the Stopped state does not hide it. */
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast("teldedor.burmeseradio.broadcast.ERROR");
        intent.putExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        if (pausePending) {
            pausePending = false;
            setState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            return;
        }
        setState(PlaybackState.Playing);
        String msg = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(msg);
        startPlayback();
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the track ends Stopped and onPlaybackEnded moves
     * on.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.start();
            return;
        }
        handler.removeCallbacks(positionTicker);
        setState(PlaybackState.Stopped);
        // a finished track starts from the beginning next time
        sendPosition(0);
        onPlaybackEnded();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_unable_to_play, nameOf(getCurrentItem())));
        return true;
    }

    void gainFocus() {
        if (focusState != FocusState.Focused) {
            if (audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    private void giveUpFocus() {
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        focusState = FocusState.NoFocusNoDuck;
    }

    void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Starts the prepared player; the caller has set Playing. The first start puts the service in
     * the foreground with the notification.
     */
    void startPlayback() {
        gainFocus();
        setVolume(1.0f);
        if (player.canPerform(MediaCommand.START)) {
            player.start();
        }
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
        if (!foreground && notification != null) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
    }

    /** Sets the state, mirrors it into the playlist and broadcasts it. */
    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        sendState();
    }

    /** Posts or updates the one ongoing notification with this text. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        if (foreground) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /** Sends TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED for a new source. */
    protected void onSourceChanged(String nextTrackSource) {
        Intent intent = newBroadcast("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
        intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
        sendBroadcast(intent);
        sendBroadcastAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
    }

    /** As onSourceChanged, for a source that starts at position. */
    protected void onSourceChangedAt(String nextTrackSource, long position) {
        onSourceChanged(nextTrackSource);
    }

    protected void onPlaybackStopped() {
        handler.removeCallbacks(positionTicker);
    }

    protected void onPlaybackReset() {
        streaming = false;
    }

    /**
     * After a track ends: the playlist's next track, wrapping under ALL_TRACKS; stops when there
     * is none.
     */
    protected void onPlaybackEnded() {
        if (playlist != null) {
            int from = playlist.getCurrentIndex();
            int next = playlist.advance(TrackAdvance.MANUAL);
            if (playlist.isValidIndex(next) && (next != from || repeatMode == RepeatMode.ALL_TRACKS)) {
                loadTrack(next, 0);
                return;
            }
        }
        stop();
    }

    protected void onPlaybackPaused() {
        handler.removeCallbacks(positionTicker);
    }

    private void sendState() {
        Intent intent = newBroadcast("teldedor.burmeseradio.broadcast.STATE_CHANGED");
        intent.putExtra("teldedor.burmeseradio.extra.STATE", playbackState.name());
        intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", playerType);
        intent.putExtra("teldedor.burmeseradio.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    /** FILE is the item's own uri, also when its cached copy plays: progress is kept by it. */
    private void sendPosition(int position) {
        Intent intent = newBroadcast("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
        intent.putExtra("teldedor.burmeseradio.extra.FILE", getCurrentItem().getUri());
        intent.putExtra("teldedor.burmeseradio.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void sendBroadcastAction(String action) {
        sendBroadcast(newBroadcast(action));
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
