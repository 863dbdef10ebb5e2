/*
 * Drives the Podcast9926 list screen under Robolectric, with the real AudioService and
 * AudioCacheService run through ServiceHost, and checks rows, context menu, control bar,
 * track-info dialogs, the episode screen, share, the options menu and cache loading. setUp starts
 * the host and opens the list afresh for each test, and the Launch helpers are given the host
 * alongside the screen. Where service work or looper messages must land before an assertion, the
 * test calls host.run() itself. PodcastHost's root is static and shared, so a test that changes it
 * relies on tearDown putting it back to null.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldedor.burmeseradio.Launch.choose;
import static teldedor.burmeseradio.Launch.click;
import static teldedor.burmeseradio.Launch.contextMenu;
import static teldedor.burmeseradio.Launch.row;
import static teldedor.burmeseradio.Launch.rows;
import static teldedor.burmeseradio.Launch.text;
import static teldedor.burmeseradio.Launch.trackInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.PodcastHost;

/** Podcast9926's screens as the launcher starts them; the list is built from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Podcast9926Test {
	/**
	 * Row URIs in row order: row 0 is the live stream, rows 1 and 2 the episodes; assertions
	 * compare the service's current item against them.
	 */
	private static final String LIVE = "http://podcast9926.example/live";
	private static final String EPISODE_1 = "http://podcast9926.example/episode1.mp3";
	private static final String EPISODE_2 = "http://podcast9926.example/episode2.mp3";

	/**
	 * ServiceHost.get keeps one instance per service class and registers its binder, so audio is
	 * the same AudioService the screen gets when it binds.
	 */
	private ServiceHost host;
	private AudioService audio;
	private Podcast9926 list;

	@Before
	public void setUp() throws Exception {
		host = Launch.startHost();
		audio = host.get(AudioService.class);
		list = Launch.open(host, Podcast9926.class).get();
	}

	@After
	public void tearDown() {
		// Puts back the default root that aStreamWhoseStatusPageFailedIsNotAskedAgain redirects,
		// so later tests find the status page again.
		PodcastHost.setRoot(null);
	}

	@Test
	public void theListShowsTheRowsOfItsArrays() {
		// The indexes the other tests pass (0 live, 1 and 2 episodes) follow this row order.
		assertEquals(List.of("Live", "Episode 1", "Episode 2"), rows(list));
	}

	@Test
	public void playTheStreamAndAnEpisodeFromTheMenuThenDriveThemWithTheControlBar() {
		// The live stream can only be played; the episodes only streamed, as downloads are off.
		assertEquals(List.of("Play", "Share"), contextMenu(list, 0));
		choose(host, list, 0, R.string.audio_context_menu_play);
		assertTrue(audio.isPlaying());
		assertEquals(LIVE, audio.getCurrentItem().getUri());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.playing_indicator).getVisibility());

		assertEquals(List.of("Stream", "Share"), contextMenu(list, 1));
		choose(host, list, 1, R.string.audio_context_menu_stream);
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		// Next and prev walk the playlist from the current item: from episode 1, next gives
		// episode 2 and prev returns to episode 1.
		click(host, list, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		click(host, list, R.id.play);
		assertTrue(audio.isPlaying());
		click(host, list, R.id.next);
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
		click(host, list, R.id.prev);
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		click(host, list, R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void streamTrackInfoShowsItsStatusPage() {
		Dialog dialog = trackInfo(host, list, 0);
		assertTrue(dialog.isShowing());
		// The platform line separator is read rather than hard-coded, so the expected text matches
		// on any host OS.
		String separator = System.getProperty("line.separator");
		// The title text joins the row title and the stream's song title with a blank line between
		// them.
		assertEquals("Live" + separator + separator + "Live - Morning News", text(dialog, R.id.title_text));
		// Only the start is compared: online state, then 4 current and 3 unique listeners, the
		// values the status page yields in TrackInfoTest.
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + separator + "Listeners: 4 (3 unique)"));
		assertEquals("Live stream of podcast 9926", text(dialog, R.id.description_text));
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		// An empty temporary directory as root leaves no status page to serve, so the status fetch
		// fails.
		PodcastHost.setRoot(Files.createTempDirectory("nohost"));
		trackInfo(host, list, 0);
		// The failed stream's URI is kept in lastBad7Html and the dialog hides the status section.
		assertEquals(LIVE, list.lastBad7Html);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work started by dismissing the dialog, so showingTrackInfo is cleared before
		// the next trackInfo call.
		host.run();
		assertFalse(list.showingTrackInfo);

		// The page is back, but the stream stays marked: the info shows without it.
		PodcastHost.setRoot(null);
		Dialog dialog = trackInfo(host, list, 0);
		// Without a fetched song title, the title text is just the row title, with no separator
		// lines.
		assertEquals("Live", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void fileTrackInfoShowsTheEpisodesTags() {
		// Tags are keyed by the episode's URI; no year is added, so the year view is expected to
		// be hidden.
		ShadowMediaMetadataRetriever.addMetadata(EPISODE_1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host 9926");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE_1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
		Dialog dialog = trackInfo(host, list, 1);
		assertEquals("Episode 1", text(dialog, R.id.title_text));
		assertEquals("Host 9926", text(dialog, R.id.artist_text));
		assertEquals("Talks", text(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
		assertEquals("The first episode", text(dialog, R.id.description_text));
	}

	@Test
	public void aRowOpensItsEpisodeWhosePlayAndPauseDriveTheService() throws Exception {
		Podcast9926_Episode episode = (Podcast9926_Episode) Launch.openRow(host, list, 1).get();
		assertEquals("Episode 1", text(episode, R.id.title_text));
		// Row 1 is the second of three rows, hence "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The first episode", text(episode, R.id.description_text));
		assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

		click(host, episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		// Advances the main looper clock by 3.1 s and lets pending work run; progress must land
		// between 3000 and 3100 ms, and whole seconds give "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3100);
		assertEquals("0:03", text(episode, R.id.time_current));

		click(host, episode, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		// Pausing shows the play button again so playback can be resumed from the same screen.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheListeningToTextOfThatEpisode() {
		// The text is "Listening to", the row title, a space, then the episode URI.
		choose(host, list, 2, R.string.audio_context_menu_share);
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 2 " + EPISODE_2, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuRepeatsGoesToTheCurrentTrackOpensPreferencesAndStops() {
		// The mode is stored by its enum name under REPEAT_MODE in the preferences file named for
		// SoundBoardActivity.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		assertEquals("ALL_TRACKS", list.getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
		// The repeat box steps on from the mode last set.
		click(host, list, R.id.indicator_repeat_box);
		// One tap from ALL_TRACKS gives OFF.
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// With nothing current, the menu shows a toast and opens no screen.
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(host, list, 2, R.string.audio_context_menu_stream);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast9926_Episode.class.getName(), current.getComponent().getClassName());
		// After streaming row 2, the episode screen is opened with TRACK_INDEX 2, the row index.
		assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.stop);
		// The stop from the menu only takes effect on the service once the host runs.
		host.run();
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void onLoadingTheCacheFileAnEpisodeWhoseFileIsGoneIsNoLongerCached() throws Exception {
		AudioCacheService cache = host.get(AudioCacheService.class);
		File kept = File.createTempFile("episode2", ".mp3");
		// Episode 1's cached path names a file never created next to the temp file; episode 2's
		// path is the real temp file.
		cache.setPath(EPISODE_1, new File(kept.getParentFile(), "gone.mp3").getPath());
		cache.setCached(EPISODE_1, true);
		cache.setPath(EPISODE_2, kept.getPath());
		cache.setCached(EPISODE_2, true);
		// Reports the cache file as loaded; after host.run, only the entry whose file exists is
		// expected to stay cached.
		cache.broadcastLoaded("Podcast9926_cache.dat");
		host.run();
		assertFalse(cache.isCached(EPISODE_1));
		assertTrue(cache.isCached(EPISODE_2));
	}
}
