/*
 * Runs MetadataTask and FileInfoTask as the list screens do and lets ServiceHost drive them: its
 * constructor routes AsyncTask work into a queue that host.run drains, so the host must exist
 * before any execute call. setUp starts PodcastHost as an HTTP proxy for the live-stream URLs, and
 * tearDown clears the http proxy properties so later tests reach no proxy. Callback results are
 * collected in metadata and tags; the static status-URL and status-line rules are checked without
 * any task.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubs.PodcastHost;

/**
 * The track-info loaders as the list screens run them: a live stream's status page from the
 * podcast host's stand-in, a file's tags through the retriever shadow, and cancellation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ServiceHost host;
	private final List<StreamMetadata> metadata = new ArrayList<>();
	private final List<String[]> tags = new ArrayList<>();
	/**
	 * Records each callback as one array in title, album, artist, year order.
	 */
	private final TrackInfoListener tagListener = (title, album, artist, year) -> tags.add(new String[] { title, album, artist, year });

	@Before
	public void setUp() throws Exception {
		PodcastHost.startAsProxy();
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void liveStreamStatusPageReachesTheCallback() {
		// execute only queues the work; nothing is fetched until host.run.
		new MetadataTask(metadata::add).execute("http://podcast9926.example/live");
		host.run();

		StreamMetadata m = metadata.get(0);
		// The seven fields of the status line: 4 current listeners, status 1, peak 12, max 100, 3
		// unique, bitrate 128, then the song title.
		assertEquals(4, m.getCurrentListeners());
		assertEquals(1, m.getStatus());
		assertEquals(12, m.getPeakListeners());
		assertEquals(100, m.getMaxListeners());
		assertEquals(3, m.getUniqueListeners());
		assertEquals(128, m.getBitrate());
		assertEquals("Live - Morning News", m.getSongTitle());
	}

	@Test
	public void missingStatusPageGivesEmpty() {
		new MetadataTask(metadata::add).execute("http://podcast4740.example/live");
		host.run();

		assertEquals(1, metadata.size());
		// Exactly one callback, with the shared empty instance, checked by identity rather than by
		// equal fields.
		assertSame(StreamMetadata.empty(), metadata.get(0));
		// not http: no request at all
		assertSame(StreamMetadata.empty(), MetadataTask.fetch("rtsp://podcast9926.example/live"));
	}

	@Test
	public void statusLineRules() {
		// Scheme, host and port are kept and the path becomes /7.html, so ";stream.mp3" and "?x=1"
		// are dropped; a bare path with no scheme gives null.
		assertEquals("http://h:8000/7.html", MetadataTask.statusUrl("http://h:8000/;stream.mp3?x=1"));
		assertNull(MetadataTask.statusUrl("/sdcard/live"));
		// commas stay in the song title; the text outside the body is not read
		assertEquals("A, B", StreamMetadata.parse("<p>9,9</p><BODY>1,1,2,3,4,5,A, B</BODY>").getSongTitle());
		// Six numbers followed by nothing give an empty title.
		assertEquals("", StreamMetadata.parse("1,0,2,3,4,5").getSongTitle());
		assertNull(StreamMetadata.parse("<html><body>not a status page</body></html>"));
		// Fewer than six number fields, or a non-number among them, gives null instead of a
		// partial result.
		assertNull(StreamMetadata.parse("1,1,2,3,4"));
		assertNull(StreamMetadata.parse("1,x,2,3,4,5,Song"));
	}

	@Test
	public void fileTagsReachTheCallback() {
		String path = "/sdcard/episode.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		new FileInfoTask(tagListener).execute("file://" + path);
		host.run();

		assertArrayEquals(new String[] { "Episode", "Talks", "Host", "2014" }, tags.get(0));
	}

	@Test
	public void unreadableFileGivesEmptyTags() {
		String path = "/sdcard/broken.mp3";
		// The retriever throws for this path; the listener is still called once, with four empty
		// strings.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
		new FileInfoTask(tagListener).execute(path);
		host.run();

		assertArrayEquals(new String[] { "", "", "", "" }, tags.get(0));
	}

	@Test
	public void cancelledTaskCallsNothingBack() {
		FileInfoTask fileTask = new FileInfoTask(tagListener);
		fileTask.execute("/sdcard/episode.mp3");
		MetadataTask streamTask = new MetadataTask(metadata::add);
		streamTask.execute("http://podcast9926.example/live");
		InfoLoaderTask[] pending = { fileTask, streamTask };
		for (InfoLoaderTask task : pending) {
			// The tasks are only queued, not started, so cancel succeeds for both and neither
			// callback fires when the host runs.
			assertTrue(task.cancel(true));
		}
		host.run();

		assertTrue(tags.isEmpty());
		assertTrue(metadata.isEmpty());
	}
}
