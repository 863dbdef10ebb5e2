/*
 * Opens Podcast15827's list screen on a fresh host with the audio service and drives it in several
 * ways. It uses row context menus picked by their labels, the control bar, the options menu,
 * track-info dialogs and the episode screen. Each result is checked on AudioService, the views,
 * toasts and started intents. tearDown resets PodcastHost's root after each test.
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

import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import stubs.PodcastHost;

/**
 * Podcast15827's screens as the launcher starts them. The list comes straight from the podcast's
 * arrays: a live stream (status page 7.html on the stand-in) and two remote episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15827Test {
	private static final String LIVE = "http://podcast15827.example/live";
	private static final String EPISODE_1 = "http://podcast15827.example/episode1.mp3";

	private ServiceHost host;
	private AudioService audio;
	private Podcast15827 list;

	@Before
	public void setUp() throws Exception {
		host = Launch.startHost();
		audio = host.get(AudioService.class);
		// The list opens through the same host, so its commands reach this AudioService instance.
		list = Launch.open(host, Podcast15827.class).get();
	}

	@After
	public void tearDown() {
		PodcastHost.setRoot(null);
	}

	@Test
	public void theListShowsTheArraysTracks() {
		assertEquals(List.of("Live", "Episode 1", "Episode 2"), rows(list));
	}

	@Test
	public void streamFromTheListThenTheControlBarActsOnIt() {
		// Row 1 is the first episode; the menu comes back as its entry labels.
		List<String> entries = contextMenu(list, 1);
		assertTrue(entries.contains("Stream"));
		// Downloads are off in this podcast (showDownloadOptions).
		assertFalse(entries.contains("Download") || entries.contains("Download and play"));
		choose(host, list, "Stream");
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.playing_indicator).getVisibility());

		click(host, list, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		click(host, list, R.id.play);
		assertTrue(audio.isPlaying());
		// next from episode 1 goes to episode 2, and prev goes back, following list order.
		click(host, list, R.id.next);
		assertEquals("http://podcast15827.example/episode2.mp3", audio.getCurrentItem().getUri());
		click(host, list, R.id.prev);
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		click(host, list, R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void theLiveStreamsContextMenuPlaysPausesAndStopsIt() {
		contextMenu(list, 0);
		choose(host, list, "Play");
		assertTrue(audio.isPlaying());
		assertEquals(LIVE, audio.getCurrentItem().getUri());
		// Once the stream plays, its menu must offer Pause and Stop; the menu is reopened before
		// each choice.
		assertTrue(contextMenu(list, 0).containsAll(List.of("Pause", "Stop")));
		choose(host, list, "Pause");
		assertEquals(PlaybackState.Paused, audio.getState());
		contextMenu(list, 0);
		choose(host, list, "Stop");
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
		Dialog dialog = trackInfo(0);
		assertEquals("Live", text(dialog, R.id.title_text));
		String status = text(dialog, R.id.shoutcast_text);
		// The status page reports the stream offline but still lists peak listeners and bitrate,
		// with bitrate last.
		assertTrue(status, status.startsWith("Stream is offline"));
		assertTrue(status, status.contains("Peak listeners: 9") && status.endsWith("Bitrate: 96 kbps"));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsWithTheItemsTitleAndDescription() {
		// The album tag is registered for the episode URL together with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 15827");
		Dialog dialog = trackInfo(1);
		assertEquals("Episode 1", text(dialog, R.id.title_text));
		assertEquals("Album 15827", text(dialog, R.id.album_text));
		assertEquals("The first episode", text(dialog, R.id.description_text));
		// A file has no status page, so that view is removed from the layout.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aRowOpensItsEpisodeWhosePlayAndPauseDriveTheService() throws Exception {
		Podcast15827_Episode episode = (Podcast15827_Episode) Launch.openRow(host, list, 1).get();
		assertEquals("Episode 1", text(episode, R.id.title_text));
		// Track text is one-based: index 1 of three shows as "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The first episode", text(episode, R.id.description_text));

		click(host, episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		// 3100 ms of main-looper time followed by host.run() puts the position between 3000 and
		// 3100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3100);
		assertEquals("0:03", text(episode, R.id.time_current));

		click(host, episode, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void goingToTheCurrentTrackShowsItsOwnPositionAndNotTheShownEpisodes() throws Exception {
		// The first screen plays episode 1 for about 3 s and pauses, then is taken through pause,
		// stop and destroy so only the later screen remains.
		ActivityController<? extends Activity> first = Launch.openRow(host, list, 1);
		click(host, first.get(), R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		click(host, first.get(), R.id.pause);
		first.pause().stop().destroy();
		contextMenu(list, 2);
		// Streaming row 2 makes episode 2 the current track, which is then paused at 0:00.
		choose(host, list, "Stream");
		click(host, list, R.id.pause);

		Activity episode = Launch.openRow(host, list, 1).get();
		// Reopened, episode 1's screen shows its own 0:03 position, not the current track's.
		assertEquals("0:03", text(episode, R.id.time_current));
		// Going to the current track switches this same screen to episode 2, with time 0:00 and
		// the seekbar at 0.
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 2", text(episode, R.id.title_text));
		assertEquals("0:00", text(episode, R.id.time_current));
		assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void shareSendsTheListeningToTextOfThatEpisode() {
		contextMenu(list, 1);
		choose(host, list, "Share");
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 " + EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuRepeatsGoesToTheCurrentTrackOpensPreferencesAndStops() {
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		// The repeat mode is stored in the SoundBoardActivity preferences as the enum name.
		assertEquals("ONE_TRACK", list.getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
		// The repeat box steps on from the mode last set.
		click(host, list, R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());

		// Before anything plays there is no current track, so only the toast appears.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		contextMenu(list, 2);
		choose(host, list, "Stream");
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast15827_Episode.class.getName(), current.getComponent().getClassName());
		// After row 2 streams, the episode screen opens at TRACK_INDEX 2.
		assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.stop);
		// The stop item only hands over the command; host.run() lets the service act before the
		// state check.
		host.run();
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	/** Asks for track info as the screen's context item group 6 does, and returns the dialog shown. */
	private Dialog trackInfo(int position) {
		// Fails here if the dialog was created but is not showing.
		Dialog dialog = Launch.trackInfo(host, list, position);
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
