/*
 * Tests Podcast5219's list and episode screens, where download entries are offered, against a
 * ServiceHost with the playlist manager, AudioService and AudioCacheService, while PodcastHost
 * serves the feed and the episode files. setUp mounts external storage before starting the host
 * and keeps both services, so download, cache and delete paths can be checked alongside streaming.
 * Each test opens screens through Launch and acts through row context-menu choices, control-bar
 * clicks, menu items or a direct context-item call. It then runs the host before checking views,
 * cache files, playback state or the next started intent; tearDown resets the PodcastHost root.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldedor.burmeseradio.Launch.choose;
import static teldedor.burmeseradio.Launch.click;
import static teldedor.burmeseradio.Launch.row;
import static teldedor.burmeseradio.Launch.spinner;
import static teldedor.burmeseradio.Launch.spinnerOn;
import static teldedor.burmeseradio.Launch.text;
import static teldedor.burmeseradio.Launch.trackInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.PodcastHost;

/**
 * Podcast5219's screens as the launcher starts them: the stand-in serves the feed and the episodes,
 * ServiceHost runs the playlist manager, AudioService and AudioCacheService. Its downloads are on.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5219Test {
	/**
	 * Remote URIs of the rows at index 0 and 1, shown as Episode 1 and Episode 2.
	 */
	private static final String EPISODE_1 = "http://podcast5219.example/episode1.mp3";
	private static final String EPISODE_2 = "http://podcast5219.example/episode2.mp3";
	/**
	 * Matched as a substring of all the text Launch.texts gathers, so the three rows must appear
	 * together and in order.
	 */
	private static final String ROWS = "Row 1: Episode 1\nRow 2: Episode 2\nRow 3: Episode 3\n";

	private ServiceHost host;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Set before startHost, so external storage already reads as mounted when the host and its
		// cache service start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = Launch.startHost();
		audio = host.get(AudioService.class);
		cache = host.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		PodcastHost.setRoot(null);
	}

	@Test
	public void firstStartExpandsTheFeedWithASpinnerAndALaterStartLoadsTheSavedList() throws Exception {
		ActivityController<Podcast5219> first = Robolectric.buildActivity(Podcast5219.class).setup();
		// The saved list is missing, so the screen asks for the feed; seen when the manager says so.
		List<Boolean> spinning = spinnerOn(first.get(), "teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		host.run();
		Launch.layout(first.get());
		assertEquals(List.of(true), spinning);
		assertFalse(spinner(first.get()));
		assertTrue(Launch.texts(first.get()).contains(ROWS));

		// Destroying the first screen and running the host come before the root switch, so the
		// second open can rely only on the list kept by the first.
		first.pause().stop().destroy();
		host.run();
		// No feed any more: the next start can only show the list saved by the first.
		PodcastHost.setRoot(Files.createTempDirectory("nohost"));
		assertTrue(Launch.texts(Launch.open(host, Podcast5219.class).get()).contains(ROWS));
	}

	@Test
	public void playFromTheListAndTheControlBarActOnThatEpisode() {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		choose(host, list, 1, R.string.audio_context_menu_stream);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
		// Streaming row 1 must start EPISODE_2 and light that row's indicator.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.playing_indicator).getVisibility());

		click(host, list, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		click(host, list, R.id.play);
		assertTrue(audio.isPlaying());
		click(host, list, R.id.next);
		assertEquals("http://podcast5219.example/episode3.mp3", audio.getCurrentItem().getUri());
		click(host, list, R.id.prev);
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
		click(host, list, R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
		// After stop, the indicator on row 1 goes back to INVISIBLE.
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.playing_indicator).getVisibility());
	}

	@Test
	public void downloadFromTheListCachesTheEpisodeAndDeleteRemovesIt() {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		// Downloading row 0 must write a file at the cache's path for EPISODE_1 and set that row's
		// status text to "Downloaded".
		choose(host, list, 0, R.string.audio_context_menu_download);
		assertTrue(cache.isCached(EPISODE_1));
		File file = new File(cache.getFilePath(EPISODE_1));
		assertTrue(file.exists());
		assertEquals("Downloaded", text(row(list, 0), R.id.status_text));

		// Delete on the same row must remove both the file and the cache entry and raise the
		// downloaded_file_deleted toast.
		choose(host, list, 0, R.string.audio_context_menu_delete);
		assertFalse(cache.isCached(EPISODE_1));
		assertFalse(file.exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowOpensItsEpisodeWhosePlayAndPauseDriveTheService() throws Exception {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		// Typed as Activity because the test only reads views and clicks; the same checks as the
		// other podcasts follow.
		Activity episode = Launch.openRow(host, list, 1).get();
		assertEquals("Episode 2", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2023"));
		assertEquals("The second episode", text(episode, R.id.description_text));

		click(host, episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
		// 3.1 s of looper time and then a host run must leave the progress between 3000 and 3100
		// ms, shown as 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		int progress = ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress();
		assertTrue(progress >= 3000 && progress <= 3100);
		assertEquals("0:03", text(episode, R.id.time_current));

		click(host, episode, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadAndPlayOnTheEpisodePlaysTheCachedFile() throws Exception {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		Podcast5219_Episode episode = (Podcast5219_Episode) Launch.openRow(host, list, 1).get();
		// Long-pressing the play button offers the download entries (context menu id 11).
		episode.onContextItemSelected(new RoboMenuItem(11));
		// After the host runs, the episode must be cached and playing from the local copy, with
		// the status "Playing" and the download progress bar GONE.
		host.run();
		assertTrue(cache.isCached(EPISODE_2));
		assertTrue(audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertTrue(audio.isPlayingLocalFile());
		// The current item still carries the remote URI while playback uses the cached file.
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
	}

	@Test
	public void trackInfoShowsTheEpisodesTitleAndDescription() {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		// No screen adds a track info entry to the long-press menu; its choice (group 6) is handled.
		Dialog dialog = trackInfo(host, list, 1);
		assertTrue(dialog.isShowing());
		assertEquals("Episode 2", text(dialog, R.id.title_text));
		assertEquals("The second episode", text(dialog, R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningToTextOfThatEpisode() {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		choose(host, list, 1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(list).getNextStartedActivity();
		// Like Podcast4745, the podcast name comes before the guest; only the prefix and the
		// year-plus-URI suffix are pinned.
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Episode 2 (Podcast 5219, Guest 5219, "));
		assertTrue(text, text.endsWith("2023) " + EPISODE_2));
	}

	@Test
	public void optionsMenuRefreshesRepeatsGoesToTheCurrentTrackAndOpensPreferences() {
		Podcast5219 list = Launch.open(host, Podcast5219.class).get();
		Playlist before = list.playlist;
		// Refresh shows the spinner until the host runs the manager.
		shadowOf(list).clickMenuItem(R.id.refresh);
		assertTrue(spinner(list));
		host.run();
		assertFalse(spinner(list));
		// Refresh replaces the Playlist object instead of refilling it, and the new list again
		// holds 3 items.
		assertNotSame(before, list.playlist);
		assertEquals(3, list.playlist.size());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		// Stored by its enum name under REPEAT_MODE in the
		// "teldedor.burmeseradio.SoundBoardActivity" preferences file.
		assertEquals("ALL_TRACKS", list.getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
		// The repeat box steps on from the mode last set.
		click(host, list, R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, going to the current track only raises the no_current_track toast.
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(host, list, 2, R.string.audio_context_menu_stream);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// Once row 2 streams, going to the current track starts Podcast5219_Episode with
		// TRACK_INDEX 2.
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast5219_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		// Preferences must start PodcastPreferences as the next activity.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
