/*
 * Drives the Podcast15828 episode screen, opened the way the launcher opens it, and checks it
 * against the AudioService running in a ServiceHost. Each test gets a fresh host from setUp and
 * opens the screen at a playlist index through open. It then acts through clicks, menu items or a
 * service intent, and calls host.run() so the services handle what was sent before the views and
 * the service state are read. Checks that depend on elapsed time first advance the main looper and
 * only then run the host.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldedor.burmeseradio.Launch.choose;
import static teldedor.burmeseradio.Launch.click;
import static teldedor.burmeseradio.Launch.contextMenu;
import static teldedor.burmeseradio.Launch.optionsMenu;
import static teldedor.burmeseradio.Launch.text;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Podcast15828_Episode as the launcher starts it (Launch.openPodcast15828Episode), the way a list
 * screen starts its episode screen. ServiceHost runs AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15828EpisodeTest {
	/**
	 * Remote URI of the episode at playlist index 1, which the screen shows as "Episode 2" and "2
	 * of 3".
	 */
	private static final String EPISODE_2 = "http://podcast4745.example/episode2.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt by Launch.startHost in every setUp, and audio is taken from it, so both refer to the
	 * same host within a test.
	 */
	private ServiceHost host;
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		host = Launch.startHost();
		audio = host.get(AudioService.class);
	}

	/**
	 * open(1) shows "Episode 2", so the index counts from zero.
	 */
	private Podcast15828_Episode open(int index) {
		return Launch.openPodcast15828Episode(host, index).get();
	}

	@Test
	public void showsTheEpisodeOfTheIntent() {
		Podcast15828_Episode episode = open(1);
		assertEquals("Episode 2", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2023"));
		assertEquals("The second episode", text(episode, R.id.description_text));
		assertEquals("4:05", text(episode, R.id.time_total));
		// Before anything plays, only play is shown; the next test expects the two buttons to swap
		// once playback starts.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playAndPauseDriveAudioService() {
		Podcast15828_Episode episode = open(1);
		// Playing index 1 must make EPISODE_2 the service's current item and set the status line
		// to "Playing".
		click(host, episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		click(host, episode, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		assertEquals("Paused", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarAndTimesFollowThePositionAndDraggingSeeks() {
		Podcast15828_Episode episode = open(1);
		click(host, episode, R.id.play);
		// 3.1 s of looper time and then a host run let the position updates land; the bar counts
		// milliseconds, so it must sit between 3000 and 3100, shown as 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3100);
		assertEquals("0:03", text(episode, R.id.time_current));
		// This is not the 4:05 shown before playback: once play has run, the screen is expected to
		// show a 1:00 total.
		assertEquals("1:00", text(episode, R.id.time_total));

		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// The drag is replayed by hand. The progress change with fromUser true only moves the
		// label to 0:30, and the service position is checked only after onStopTrackingTouch and a
		// host run.
		seekBar.setProgress(30000);
		drag.onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(episode, R.id.time_current));
		drag.onStopTrackingTouch(seekBar);
		host.run();
		// Must land in [30000, 30100): the 30000 ms the bar was dropped at, plus under 100 ms of
		// playback; the message prints the actual position on failure.
		assertTrue("" + audio.getPosition(), audio.getPosition() >= 30000 && audio.getPosition() < 30100);
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackRewindsStopsAndOpensPreferences() {
		Podcast15828_Episode first = open(0);
		// Nothing has played yet, so going to the current track only raises the no_current_track
		// toast.
		shadowOf(first).clickMenuItem(R.id.goto_current_track);
		assertEquals(first.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// The list screen plays episode 3 of the same playlist: the open screen follows it.
		audio.setPlaylist(Podcast15828_PlaylistManager.getCurrentPlaylist());
		// Track index 2 of the playlist set above is Episode 3; after the host runs, the screen
		// that is already open must switch its title to it.
		app.startService(new Intent("teldedor.burmeseradio.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", 2));
		host.run();
		assertEquals("Episode 3", text(first, R.id.title_text));
		// Then it opens episode 1 of that playlist while episode 3 plays.
		Podcast15828_Episode episode = Launch.showPodcast15828Episode(host, 0).get();
		assertEquals("Episode 1", text(episode, R.id.title_text));
		// Going to the current track moves this screen from Episode 1 to the playing Episode 3 and
		// sets the track line to "3 of 3".
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		host.run();
		assertEquals("Episode 3", text(episode, R.id.title_text));
		assertEquals("3 of 3", text(episode, R.id.track_text));

		// About 2.1 s of playback first gives rewind a nonzero position to reset; afterwards the
		// position must be under 100 ms and the label must read 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		host.run();
		shadowOf(episode).clickMenuItem(R.id.rewind);
		host.run();
		assertTrue(audio.getPosition() < 100);
		assertEquals("0:00", text(episode, R.id.time_current));

		shadowOf(episode).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlaybackState.Stopped, audio.getState());

		// Preferences must start PodcastPreferences as the next activity.
		shadowOf(episode).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadsStayOffInBothMenusAndTheLongPressStreamPlaysTheEpisode() {
		Podcast15828_Episode episode = open(1);
		assertEquals(List.of("Stream"), contextMenu(episode, R.id.play));
		// The options menu as the window builds and shows it: no download items either.
		Menu options = optionsMenu(episode);
		assertTrue(options.findItem(R.id.preferences).isVisible());
		assertTrue(!options.findItem(R.id.download).isVisible());
		assertTrue(!options.findItem(R.id.cancel_download).isVisible());
		assertTrue(!options.findItem(R.id.delete).isVisible());

		// Picking "Stream" by its title from that long-press menu must start EPISODE_2 in the
		// service.
		choose(host, episode, "Stream");
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_2, audio.getCurrentItem().getUri());
	}
}
