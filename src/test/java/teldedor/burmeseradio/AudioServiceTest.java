/*
 * Tests the playback service under Robolectric on three remote episodes that setUp registers with
 * the shadowed MediaPlayer, puts in a playlist and serves from a ServiceHost bound to the cache
 * service. Each test gets a bound service from service(), drives it with start intents through
 * send and play, and moves the main looper's fake clock with advance. It then checks the service's
 * getters, the shared playlist and the broadcasts the application recorded. Every intent is
 * followed by host.run(), so the service has handled it before any assertion runs.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the intents the screens send, on a playlist of three 10 s tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Name prefixes: a suffix such as STATE_CHANGED or TRACK_INDEX is appended to one of these to
     * form the full broadcast or extra name that the helpers look up.
     */
    private static final String ACTION = "teldedor.burmeseradio.audio.action.";
    private static final String BROADCAST = "teldedor.burmeseradio.broadcast.";
    private static final String EXTRA = "teldedor.burmeseradio.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private ServiceHost host;
    private Playlist playlist;
    /**
     * Shadow of the most recently created MediaPlayer, kept up to date by the create listener in
     * setUp; tests use it to fire the prepared and error callbacks by hand.
     */
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            String uri = "http://podcast4740.example/episode" + i + ".mp3";
            items.add(new AudioItem(TrackType.REMOTE_FILE, uri, "Episode " + i, "", "", "", "", 10, "audio/mpeg"));
            // MediaInfo(10000, 0) gives each track a 10 s duration and no preparation delay, so a
            // load prepares without the clock having to move.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(10000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadowPlayer = shadow);
        playlist = new Playlist("Podcast4740/list", "Podcast", "", "", "", "", "", "", 0L, "", null, null, null, -1, items);
        // Only the cache service is bound here; the service under test is fetched from the same
        // host in service().
        host = new ServiceHost().bind(AudioCacheService.class);
    }

    /** The service as a screen finds it once bound: playlist handed over, cache connected. */
    private AudioService service(Class<? extends AudioService> serviceClass) {
        AudioService service = host.get(serviceClass);
        service.setPlaylist(playlist);
        service.refresh();
        service.setActive(true);
        // Lets the host deliver whatever the calls above queued, so the first intent a test sends
        // meets a service that has already settled.
        host.run();
        return service;
    }

    /**
     * A negative trackIndex sends the bare action; otherwise the index and player type 2 go along
     * as extras, the same type that the state broadcasts are checked to carry.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        app.startService(intent);
        host.run();
    }

    private void play(AudioService service, int trackIndex) {
        send(service, service.getPlayAction(), trackIndex);
    }

    /**
     * Runs the main looper's tasks due within ms; the shadowed player's position and its
     * completion follow this clock, as the position checks below rely on.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Copies the recorded broadcasts, so callers iterate a snapshot rather than the shadow's own
     * list.
     */
    private List<Intent> broadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return new ArrayList<Intent>(sent);
    }

    /**
     * Keeps overwriting found, so the result is the latest matching broadcast, or null when none
     * matched; the soundboard test relies on that null.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playSendsTrackChangedAndPreparingThenPlays() {
        AudioService service = service(AudioService.class);
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // Cleared so that only the broadcasts caused by play(service, 1) are collected below.
        shadowOf(app).clearBroadcastIntents();

        play(service, 1);

        // Only TRACK_CHANGED and STATE_CHANGED go into events, so any other broadcasts sent in
        // between don't disturb the expected order.
        List<String> events = new ArrayList<String>();
        for (Intent intent : broadcasts()) {
            if (intent.getAction().endsWith("TRACK_CHANGED")) {
                events.add("TRACK_CHANGED " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (intent.getAction().endsWith("STATE_CHANGED")) {
                events.add(intent.getStringExtra(EXTRA + "STATE"));
                assertEquals(2, intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
            }
        }
        // Track change comes first, then Preparing and Playing; Playing arrives without advancing
        // the clock because setUp gave a zero preparation delay.
        assertEquals("[TRACK_CHANGED 1, Preparing, Playing]", events.toString());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        assertEquals("Episode 1", service.getNowPlayingText());
        AudioItem current = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertTrue(AudioItem.isSameItem(items.get(1), current));
        assertEquals("Episode 1 (" + app.getString(R.string.audio_notification_playing) + ")",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void pauseThenPlayResumesAtThePosition() {
        AudioService service = service(AudioService.class);
        play(service, 0);
        // After 3000 ms of play, the pause is expected to report about 3000, within 100 ms.
        advance(3000);

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        Intent position = last("POSITION_CHANGED");
        assertEquals(items.get(0).getUri(), position.getStringExtra(EXTRA + "FILE"));
        assertEquals(3000, position.getIntExtra(EXTRA + "SEEK_POSITION", -1), 100);
        // These 2 s pass while paused, and the resume below must still read about 3000, so a
        // paused player's position must not move.
        advance(2000);

        play(service, 0);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getPosition(), 100);
    }

    @Test
    public void stopEndsStopped() {
        AudioService service = service(AudioService.class);
        play(service, 0);
        send(service, service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(PlaybackState.Stopped, playlist.getPlaybackState());
        assertFalse(service.isActive());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Plays the track at start to its end under the repeat mode; returns the index then loaded. */
    private int completeTrack(AudioService service, int start, RepeatMode mode) {
        service.setRepeatMode(mode);
        play(service, start);
        // 10500 ms covers the 10 s track plus 500 ms, enough for completion to fire and the repeat
        // mode to choose what loads next; host.run() then lets the services react.
        advance(10500);
        host.run();
        return service.getTrackIndex();
    }

    @Test
    public void completedTrackMovesToTheNext() {
        AudioService service = service(AudioService.class);
        assertEquals(1, completeTrack(service, 0, RepeatMode.OFF));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        AudioService service = service(AudioService.class);
        // Under OFF the index stays at 2 after the last track, because no track follows it.
        assertEquals(2, completeTrack(service, 2, RepeatMode.OFF));
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneTrackReplaysIt() {
        AudioService service = service(AudioService.class);
        assertEquals(1, completeTrack(service, 1, RepeatMode.ONE_TRACK));
        assertTrue(service.isPlaying());
        // The replay starts at 0 and runs for the 500 ms left over past the 10 s end, hence about
        // 500.
        assertEquals(500, service.getPosition(), 100);
    }

    @Test
    public void repeatAllTracksWrapsToTheFirst() {
        AudioService service = service(AudioService.class);
        // Under ALL_TRACKS the completed last track, index 2, wraps around to index 0.
        assertEquals(0, completeTrack(service, 2, RepeatMode.ALL_TRACKS));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void skipAndRewindMoveThroughTheList() {
        AudioService service = service(AudioService.class);
        play(service, 0);

        send(service, service.getSkipAction(), -1);
        assertEquals(1, service.getTrackIndex());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(service.isPlaying());

        // The index is only asserted after both rewinds, and the test expects index 0 from track 1
        // at that point.
        send(service, service.getRewindAction(), -1);
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getTrackIndex());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseWhilePreparingEndsPaused() {
        // Re-registers track 0 with preparation delay -1, so the shadowed player never calls the
        // prepared listener by itself and the load stays in Preparing until
        // invokePreparedListener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(items.get(0).getUri()), new MediaInfo(10000, -1));
        AudioService service = service(AudioService.class);
        play(service, 0);
        assertTrue(service.isPreparing());

        send(service, service.getPauseAction(), -1);
        // Prepared arrives after the pause request; the expected end is Paused at position 0, not
        // Playing.
        shadowPlayer.invokePreparedListener();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void transientFocusLossPausesUntilFocusReturns() {
        AudioService service = service(AudioService.class);
        play(service, 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener passed with the last focus request is called directly to simulate the
        // system changing focus.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a permanent loss, a later gain leaves the service paused, unlike the transient
        // case above.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playerErrorSendsErrorAndEndsStopped() {
        AudioService service = service(AudioService.class);
        play(service, 0);
        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();

        List<Intent> sent = broadcasts();
        // The ERROR broadcast is expected to be the very last one sent, coming after the Stopped
        // state change.
        Intent error = sent.get(sent.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(app.getString(R.string.audio_error_unable_to_play, "Episode 0"),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void cachedItemPlaysFromItsFile() throws Exception {
        File file = File.createTempFile("episode1", ".mp3");
        file.deleteOnExit();
        // only the file is known to the player: the stream would fail to open
        String uri = "http://podcast4740.example/cached.mp3";
        items.set(1, new AudioItem(TrackType.REMOTE_FILE, uri, "Cached", "", "", "", "", 10, "audio/mpeg"));
        playlist = new Playlist("Podcast4740/list", "Podcast", "", "", "", "", "", "", 0L, "", null, null, null, -1, items);
        // Only the file path is registered with the shadowed player, so isPlayingLocalFile passing
        // shows that the service loaded the cached path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(10000, 0));
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The cache learns the uri's file and cached flag before the service is bound, so the
        // lookup at play time finds them.
        cache.setPath(uri, file.getPath());
        cache.setCached(uri, true);
        AudioService service = service(AudioService.class);

        play(service, 1);

        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
    }

    @Test
    public void soundboardPlayWhilePlayingSeeksToStartAndPlaysOn() {
        AudioService service = service(SoundboardService.class);
        play(service, 0);
        advance(3000);
        // Cleared so that last("STATE_CHANGED") below sees only what the second play sent.
        shadowOf(app).clearBroadcastIntents();

        play(service, 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition(), 100);
        // no reload: a new load would go through Preparing
        assertEquals(null, last("STATE_CHANGED"));
    }
}
