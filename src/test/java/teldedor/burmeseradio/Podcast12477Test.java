/*
 * Opens Podcast12477's list screen on a host running the audio and cache services and drives it as
 * a user would. It works through context menus, the control bar, the options menu and the episode
 * screen. Each result is checked on AudioService, AudioCacheService, the views, toasts and started
 * intents. Each test gets a fresh host, services and list from setUp. Where a step hands work to a
 * service outside the Launch helpers, the test calls host.run() before checking.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldedor.burmeseradio.Launch.choose;
import static teldedor.burmeseradio.Launch.click;
import static teldedor.burmeseradio.Launch.contextMenu;
import static teldedor.burmeseradio.Launch.optionsMenu;
import static teldedor.burmeseradio.Launch.pick;
import static teldedor.burmeseradio.Launch.row;
import static teldedor.burmeseradio.Launch.rows;
import static teldedor.burmeseradio.Launch.text;
import static teldedor.burmeseradio.Launch.trackInfo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Podcast12477's screens as the launcher starts them; its list comes from its arrays (a live stream
 * and two episodes).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12477Test {
	private static final String LIVE = "http://podcast12477.example/live";
	private static final String EPISODE_1 = "http://podcast12477.example/episode1.mp3";

	private ServiceHost host;
	private AudioService audio;
	private AudioCacheService cache;
	private Podcast12477 list;

	@Before
	public void setUp() throws Exception {
		// External storage is reported mounted before the services start; the download tests write
		// episode files through the cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = Launch.startHost();
		audio = host.get(AudioService.class);
		cache = host.get(AudioCacheService.class);
		// The list is opened through the same host, so its commands reach these service instances.
		list = Launch.open(host, Podcast12477.class).get();
	}

	@Test
	public void theListShowsTheRowsOfItsArrays() {
		assertEquals(List.of("Live", "Episode 1", "Episode 2"), rows(list));
	}

	@Test
	public void playFromTheListAndTheControlBarActOnThatTrack() {
		// Row 0 is the live stream; play is picked from its context menu by string resource.
		choose(host, list, 0, R.string.audio_context_menu_play);
		assertTrue(audio.isPlaying());
		assertEquals(LIVE, audio.getCurrentItem().getUri());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.playing_indicator).getVisibility());

		click(host, list, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		click(host, list, R.id.play);
		assertTrue(audio.isPlaying());
		// next and prev follow list order, from the live stream to episode 1 and back.
		click(host, list, R.id.next);
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		click(host, list, R.id.prev);
		assertEquals(LIVE, audio.getCurrentItem().getUri());
		click(host, list, R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void downloadAndPlayFromTheListThenDeleteTheFile() {
		// Download and play on row 1 must leave a cached file on disk and play that local file
		// rather than the remote URL.
		choose(host, list, 1, R.string.audio_context_menu_download_and_play);
		assertTrue(cache.isCached(EPISODE_1));
		assertTrue(new File(cache.getFilePath(EPISODE_1)).exists());
		assertTrue(audio.isPlaying());
		assertTrue(audio.isPlayingLocalFile());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());

		choose(host, list, 1, R.string.audio_context_menu_delete);
		assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());
		// Deleting removes the cached file and confirms with a toast.
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoShowsItsStatusPage() {
		Dialog dialog = trackInfo(host, list, 0);
		// The title text gains the stream's current title after a blank line; the status text
		// comes from the live stream's status page.
		assertEquals("Live\n\nLive - Evening Music", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text)
				.startsWith("Stream is online\nListeners: 7 (5 unique)"));
	}

	@Test
	public void episodeTrackInfoShowsItsTags() {
		// Tags are registered for the episode's URL before the dialog opens, so the dialog shows
		// them beside the item's own title and description.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		Dialog dialog = trackInfo(host, list, 1);
		assertEquals("Episode 1", text(dialog, R.id.title_text));
		assertEquals("Host", text(dialog, R.id.artist_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		assertEquals("The first episode", text(dialog, R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningToTextOfThatEpisode() {
		choose(host, list, 1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 " + EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuRepeatsGoesToTheCurrentTrackStopsAndOpensPreferences() throws Exception {
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		// The repeat mode is stored in the SoundBoardActivity preferences under REPEAT_MODE, as
		// the enum name.
		assertEquals("ONE_TRACK", list.getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
		// The repeat box steps on from the mode last set.
		click(host, list, R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());

		// With nothing played yet, going to the current track only shows a toast.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Once row 2 streams, the same menu item opens the episode screen with TRACK_INDEX 2.
		choose(host, list, 2, R.string.audio_context_menu_stream);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast12477_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.stop);
		// The stop menu item only hands over the command; host.run() lets the service process it
		// before the state is checked.
		host.run();
		assertEquals(PlaybackState.Stopped, audio.getState());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRowOpensItsEpisodeWhosePlayAndPauseDriveTheService() throws Exception {
		Podcast12477_Episode episode = (Podcast12477_Episode) Launch.openRow(host, list, 1).get();
		assertEquals("Episode 1", text(episode, R.id.title_text));
		// Track text is one-based: index 1 of three items shows as "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The first episode", text(episode, R.id.description_text));

		click(host, episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		// Advancing the main looper by 3100 ms and then running the host gives a position between
		// 3000 and 3100 ms, shown as 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3100);
		assertEquals("0:03", text(episode, R.id.time_current));

		click(host, episode, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		// After a pause the play button is shown again.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void episodeDownloadsAndDeletesItsFile() throws Exception {
		Podcast12477_Episode episode = (Podcast12477_Episode) Launch.openRow(host, list, 1).get();
		// The episode's download and delete entries sit in the context menu registered on its play
		// button.
		contextMenu(episode, R.id.play);
		choose(host, episode, episode.getString(R.string.audio_context_menu_download));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertTrue(new File(cache.getFilePath(EPISODE_1)).exists());
		// The delete options item shows once a cached file exists.
		assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());

		contextMenu(episode, R.id.play);
		choose(host, episode, episode.getString(R.string.audio_context_menu_delete));
		assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
		// The Deleted status is cleared after 4500 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("", text(episode, R.id.status_text));
	}

	@Test
	public void anEpisodeOpenedWithoutATrackIndexShowsItsOptionsMenu() {
		// Opened directly, with no TRACK_INDEX extra.
		Podcast12477_Episode episode = Launch.open(host, Podcast12477_Episode.class).get();
		assertTrue(optionsMenu(episode).findItem(R.id.preferences).isVisible());
	}

	/** The stand-in serves whole files at once, so this host sends one chunk and waits for the cancel. */
	@Test
	public void episodeCancelsARunningDownload() throws Exception {
		Podcast12477_Episode episode = (Podcast12477_Episode) Launch.openRow(host, list, 1).get();
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares 20000 bytes but sends only the first 10000 until the latch opens, at most
			// 10 s later, so the download stays in progress.
			exchange.sendResponseHeaders(200, 20000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[10000]);
				out.flush();
				rest.await(10, TimeUnit.SECONDS);
				out.write(new byte[10000]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		// The download reaches this server because it is set as the HTTP proxy port.
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		FileDownloader downloader = host.get(FileDownloader.class);
		contextMenu(episode, R.id.play);
		// pick only chooses the entry; the download command is then taken from the application's
		// started services and handed to the downloader on this thread.
		pick(episode.getString(R.string.audio_context_menu_download));
		downloader.onStartCommand(shadowOf(list.getApplication()).getNextStartedService(), 0, 1);
		// Polls up to 250 × 20 ms = 5 s until the cache reports DOWNLOADING, idling the main
		// looper each round so posted status updates run.
		for (int i = 0; i < 250 && cache.getStatus(EPISODE_1) != CacheStatus.DOWNLOADING; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		contextMenu(episode, R.id.play);
		pick(episode.getString(R.string.audio_context_menu_cancel_download));
		// The cancel is handed over while the first command is still waiting on the second half of
		// the body.
		downloader.onStartCommand(shadowOf(list.getApplication()).getNextStartedService(), 0, 2);
		// The server is released only after the cancel, so the cancel, not a finished file,
		// decides the end state.
		rest.countDown();
		host.run();
		slow.stop(0);
		assertEquals("Download cancelled", text(episode, R.id.status_text));
		assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());
	}
}
