/*
 * Checks the playlist model one piece at a time: AudioItem's Parcel round trip, building a
 * Playlist from resource arrays, TrackType inference, and index stepping under the repeat and
 * shuffle modes. It also covers DateParser, a LOAD of a truncated file, and PlaylistAdapter's row
 * views. threeTracks() supplies the shared three-item list for the stepping and row tests.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void audioItemComesBackFromAParcelEqual() {
		AudioItem item = new AudioItem(TrackType.REMOTE_FILE, "http://podcast4740.example/episode1.mp3", "Episode 1",
				"The first episode", "Host", "Podcast 4740", "Mon, 02 Jan 2023 08:00:00 +0000", 3723, "audio/mpeg");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Writing left the position at the end; rewinding to 0 lets createFromParcel read the
		// fields from the start.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSameItem(item, back));
		// isDownloadable is expected true for a REMOTE_FILE item even though it is never passed
		// in.
		assertEquals(Arrays.asList(item.getDescription(), item.getArtist(), item.getAlbum(), 3723, true),
				Arrays.asList(back.getDescription(), back.getArtist(), back.getAlbum(), back.getDuration(), back.isDownloadable()));
	}

	@Test
	public void setTracksGivesTheRowsOfANonExpandablePodcastInOrderWithTheirTypes() {
		// 9926's arrays are not expandable while 4740's are, so 9926's list is built straight from
		// its rows.
		assertFalse(Playlist.isExpandable(app, R.array.Podcast9926_track_types, R.array.Podcast9926_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Podcast4740_track_types, R.array.Podcast4740_track_files));
		Playlist playlist = new PlaylistBuilder(app).setId("Podcast9926/podcast_playlist_255585_215647_9926")
				.setTracks(app, R.array.Podcast9926_track_files, R.array.Podcast9926_track_titles,
						R.array.Podcast9926_track_descriptions, R.array.Podcast9926_track_types)
				.build();
		List<String> rows = new ArrayList<>();
		for (AudioItem item : playlist.getTracks()) {
			rows.add(item.getTrackType() + " " + item.getUri() + " " + item.getTitle() + " " + item.isDownloadable());
		}
		// Rows keep array order; the LIVE_STREAM row is not downloadable and the REMOTE_FILE rows
		// are.
		assertEquals(Arrays.asList("LIVE_STREAM http://podcast9926.example/live Live false",
				"REMOTE_FILE http://podcast9926.example/episode1.mp3 Episode 1 true",
				"REMOTE_FILE http://podcast9926.example/episode2.mp3 Episode 2 true"), rows);
		// No track is current until one is set.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void trackTypeIsInferredFromTheFileWhenNotDeclared() {
		// Empty, null and unknown declared types fall back to the file: an http(s) URL gives
		// REMOTE_FILE, an absolute path LOCAL_FILE, and a bare name ASSET. A declared type is
		// matched after trimming and ignoring case.
		assertEquals(TrackType.REMOTE_FILE, TrackType.parse("", "https://host/a.mp3"));
		assertEquals(TrackType.LOCAL_FILE, TrackType.parse(null, "/sdcard/a.mp3"));
		assertEquals(TrackType.ASSET, TrackType.parse("unknown", "a.mp3"));
		assertEquals(TrackType.LIVE_STREAM, TrackType.parse(" Live_Stream ", "http://host/live"));
	}

	@Test
	public void advanceStopsAtTheEndAndWrapsOnlyWhenRepeatingAllTracks() {
		Playlist playlist = threeTracks();
		// With no current track, a manual advance goes to index 0.
		assertEquals(0, playlist.advance(TrackAdvance.MANUAL));
		playlist.setCurrentIndex(2);
		// At the last index, with repeat OFF and with ONE_TRACK on a manual advance, the index
		// stays 2. Only ALL_TRACKS wraps to 0, and previous() from 0 wraps back to 2.
		assertEquals(2, playlist.advance(TrackAdvance.MANUAL));
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertEquals(2, playlist.advance(TrackAdvance.MANUAL));
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertEquals(0, playlist.advance(TrackAdvance.MANUAL));
		assertEquals(2, playlist.previous());
		playlist.setShuffleMode(ShuffleMode.SHUFFLE);
		// Under SHUFFLE each of ten manual steps must land on a valid index other than the one it
		// left.
		for (int i = 0; i < 10; i++) {
			int before = playlist.getCurrentIndex();
			int next = playlist.advance(TrackAdvance.MANUAL);
			assertTrue(next != before && playlist.isValidIndex(next));
		}
	}

	@Test
	public void dateParserReadsFeedDatesAndGivesNullForOthers() {
		// All four forms name the same instant, 1672646400000 ms: 09:00+01:00 equals 08:00Z, and
		// .500 adds 500 ms.
		assertEquals(1672646400000L, DateParser.parse("Mon, 02 Jan 2023 08:00:00 +0000").getTime());
		assertEquals(1672646400000L, DateParser.parse("02 Jan 2023 08:00:00 GMT").getTime());
		assertEquals(1672646400000L, DateParser.parse("2023-01-02T09:00:00+01:00").getTime());
		assertEquals(1672646400500L, DateParser.parse("2023-01-02T08:00:00.500Z").getTime());
		// Date.getYear counts from 1900, so a bare year is expected to parse to 2023 - 1900 = 123.
		assertEquals(2023 - 1900, DateParser.parse("2023").getYear());
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse(""));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void loadOfAnUnreadableFileIsNotLoadedAndIsAnError() throws Exception {
		try (FileOutputStream out = app.openFileOutput("Podcast4740_playlist.json", Context.MODE_PRIVATE)) {
			// The JSON stops right after the timestamp key, so reading the file fails.
			out.write("{\"version\":1,\"timestamp\":".getBytes());
		}
		List<Intent> broadcasts = new ArrayList<>();
		// Only PLAYLIST_NOT_LOADED is listened for; the failure must arrive as exactly one of
		// those, with ERROR_LOADING.
		IntentFilter filter = new IntentFilter("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		app.startService(new Intent("teldedor.burmeseradio.Podcast4740.PlaylistManager.action.LOAD")
				.setClass(app, Podcast4740_PlaylistManager.class)
				.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast4740_playlist.json"));
		new ServiceHost().run();
		assertEquals(1, broadcasts.size());
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void rowsShowTitleCacheStatusAndTheMarkOfThePlayingTrack() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.setPlaybackState(PlaybackState.Paused);
		AudioCacheStore store = new AudioCacheMap();
		// Only the second track has a cache status.
		store.setStatus("http://h/b.mp3", CacheStatus.DOWNLOADING);
		PlaylistAdapter adapter = new PlaylistAdapter(app, playlist, store, R.layout.podcast_list_row_podcast4740);
		FrameLayout parent = new FrameLayout(app);
		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		// The first track's empty title is shown as the no-title string.
		assertEquals(app.getString(R.string.track_has_no_title), ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		assertEquals("B", ((TextView) second.findViewById(R.id.title_text)).getText().toString());
		assertEquals(app.getString(R.string.status_downloading), ((TextView) second.findViewById(R.id.status_text)).getText().toString());
		// The indicator is shown on the current row even while playback is Paused.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.playing_indicator).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.playing_indicator).getVisibility());
		adapter.setCacheStore(null);
		// With no cache store, the status text is empty.
		assertEquals("", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.status_text)).getText().toString());
	}

	private static Playlist threeTracks() {
		List<AudioItem> items = new ArrayList<>();
		for (String name : new String[] {"a", "b", "c"}) {
			// Titles come out "", "B" and "C"; the empty first one covers the no-title case.
			items.add(new AudioItem(TrackType.REMOTE_FILE, "http://h/" + name + ".mp3", name.equals("a") ? "" : name.toUpperCase(),
					"", "", "", "", 0, "audio/mpeg"));
		}
		return new PlaylistBuilder("id", "title").setTracks(items).build();
	}
}
