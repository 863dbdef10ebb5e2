package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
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
		list = Launch.open(host, Podcast15827.class).get();
	}

	@After
	public void tearDown() {
		PodcastHost.setRoot(null);
	}

	@Test
	public void theListShowsTheArraysTracks() {
		assertEquals(List.of("Live", "Episode 1", "Episode 2"), rows());
	}

	@Test
	public void streamFromTheListThenTheControlBarActsOnIt() {
		List<String> entries = contextMenu(1);
		assertTrue(entries.contains("Stream"));
		// Downloads are off in this podcast (showDownloadOptions).
		assertFalse(entries.contains("Download") || entries.contains("Download and play"));
		choose("Stream");
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_indicator).getVisibility());

		click(list, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		click(list, R.id.play);
		assertTrue(audio.isPlaying());
		click(list, R.id.next);
		assertEquals("http://podcast15827.example/episode2.mp3", audio.getCurrentItem().getUri());
		click(list, R.id.prev);
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		click(list, R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void theLiveStreamsContextMenuPlaysPausesAndStopsIt() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(Launch.AUDIO_MS, 0));
		contextMenu(0);
		choose("Play");
		assertTrue(audio.isPlaying());
		assertEquals(LIVE, audio.getCurrentItem().getUri());
		assertTrue(contextMenu(0).containsAll(List.of("Pause", "Stop")));
		choose("Pause");
		assertEquals(PlaybackState.Paused, audio.getState());
		contextMenu(0);
		choose("Stop");
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
		Dialog dialog = trackInfo(0);
		assertEquals("Live", text(dialog, R.id.title_text));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Stream is offline"));
		assertTrue(status, status.contains("Peak listeners: 9") && status.endsWith("Bitrate: 96 kbps"));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsWithTheItemsTitleAndDescription() {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 15827");
		Dialog dialog = trackInfo(1);
		assertEquals("Episode 1", text(dialog, R.id.title_text));
		assertEquals("Album 15827", text(dialog, R.id.album_text));
		assertEquals("The first episode", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aRowOpensItsEpisodeWhosePlayAndPauseDriveTheService() throws Exception {
		Podcast15827_Episode episode = (Podcast15827_Episode) Launch.openRow(host, list, 1).get();
		assertEquals("Episode 1", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The first episode", text(episode, R.id.description_text));

		click(episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(EPISODE_1, audio.getCurrentItem().getUri());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		host.run();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3100);
		assertEquals("0:03", text(episode, R.id.time_current));

		click(episode, R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheListeningToTextOfThatEpisode() {
		contextMenu(1);
		choose("Share");
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 " + EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuRepeatsGoesToTheCurrentTrackOpensPreferencesAndStops() {
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		assertEquals("ONE_TRACK", list.getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		contextMenu(2);
		choose("Stream");
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast15827_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlaybackState.Stopped, audio.getState());
	}

	/** Asks for track info as the screen's context item group 6 does, and returns the dialog shown. */
	private Dialog trackInfo(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		list.onContextItemSelected(item);
		host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Long-presses a row and returns the entries of the menu the screen builds. */
	private List<String> contextMenu(int position) {
		Launch.layout(list);
		assertTrue(list.getListView().showContextMenuForChild(row(position)));
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			titles.add(entries.getAdapter().getItem(i).toString());
		}
		return titles;
	}

	/** Picks an entry of the context menu that is showing. */
	private void choose(String title) {
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			titles.add(entries.getAdapter().getItem(i).toString());
		}
		assertTrue(titles.toString(), titles.contains(title));
		shadowOf(entries).performItemClick(titles.indexOf(title));
		host.run();
		Launch.layout(list);
	}

	private void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		host.run();
		Launch.layout(activity);
	}

	private View row(int position) {
		return list.getListView().getChildAt(position - list.getListView().getFirstVisiblePosition());
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getListView().getChildCount(); i++) {
			titles.add(text(list.getListView().getChildAt(i), R.id.title_text));
		}
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
