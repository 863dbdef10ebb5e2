/*
 * Runs every playlist manager class through the service intents the list screens send, once per
 * row of the parameter table. It checks the broadcasts, the saved file, the stored status and the
 * static playlist that result. setUp resolves the manager class and file name from the id and
 * registers one receiver that collects every broadcast in arrival order. Each test then fills the
 * manager's static slot, starts the service through the host, and reads results back with names(),
 * status() and current(). tearDown clears the PodcastHost root and the static slot so no state
 * carries into the next case.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.PodcastHost;

/**
 * Drives each of the seven playlist managers as the list screens do: a template playlist in the
 * manager's static slot, then LOAD / EXPAND / CANCEL intents through startService, with the podcast
 * feeds fetched from the stand-in host through the HTTP proxy setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by every extra key on intents going both ways; unlike the action and broadcast
	 * prefix, it carries no podcast id.
	 */
	private static final String EXTRA = "teldedor.burmeseradio.PlaylistManager.extra.";
	/**
	 * Last path segments the feed is expected to list, in order; feedUris() prefixes each one with
	 * the feed's host.
	 */
	private static final String[] FEED_URIS = {"episode1.mp3", "episode2.mp3", "episode3.mp3"};

	/** Manager, and the podcast whose feed arrays it is handed (9926, 12477, 15827 and 15828 have no feed of their own). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
	public static Collection<Object[]> managers() {
		// Each row is {manager id, feed id}; for example {"9926", "4745"} drives
		// Podcast9926_PlaylistManager with the Podcast4745 arrays, so the expected title and URIs
		// both use 4745.
		return Arrays.asList(new Object[][] {
				{"4740", "4740"}, {"4745", "4745"}, {"5219", "5219"}, {"9926", "4745"},
				{"12477", "5219"}, {"15827", "4740"}, {"15828", "4745"}});
	}

	private final String id;
	private final String feed;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp, in arrival order, which names() and the checks
	 * on index 0 rely on.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Class<? extends Service> manager;
	private ServiceHost host;
	private String file;

	public PlaylistManagerTest(String id, String feed) {
		this.id = id;
		this.feed = feed;
	}

	@Before
	public void setUp() throws Exception {
		PodcastHost.startAsProxy();
		// The class is found by name, so an id with no manager class fails setUp with
		// ClassNotFoundException rather than an assertion.
		manager = Class.forName("teldedor.burmeseradio.Podcast" + id + "_PlaylistManager").asSubclass(Service.class);
		file = "Podcast" + id + "_playlist.json";
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		// An IntentFilter matches an intent only if it holds every category the intent carries, so
		// this keeps broadcasts sent with the default category from being dropped.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		// The manager's playlist slot is static and outlives the test instance, so it is emptied
		// here; otherwise the next parameter row or test would start from this one's list.
		PodcastHost.setRoot(null);
		setCurrent(null);
	}

	@Test
	public void expandFetchesTheFeedAndSavesIt_loadThenGivesTheSameEpisodes() throws Exception {
		expand();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
		// Only the first broadcast, PLAYLIST_EXPANDED, is checked for the id, which must equal the
		// template id set in expand().
		assertEquals("Podcast" + id + "/podcast_playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = current();
		assertEquals("Podcast " + feed, expanded.getTitle());
		assertArrayEquals(feedUris(), uris(expanded));
		AudioItem second = expanded.getItem(1);
		assertEquals("The second episode", second.getDescription());
		assertEquals("Guest " + feed, second.getArtist());
		// The second item's duration is expected as 4 * 60 + 5 = 245.
		assertEquals(4 * 60 + 5, second.getDuration());
		assertTrue(app.getFileStreamPath(file).exists());

		// Emptying the slot first means the LOAD can only succeed by reading the file written
		// during the expand.
		setCurrent(null);
		broadcasts.clear();
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		assertEquals(List.of("PLAYLIST_LOADED"), names());
		assertEquals("FRESH", status());
		assertArrayEquals(feedUris(), uris(current()));
		// The publication date and the first item's 3723 duration must come through the JSON save
		// and load unchanged.
		assertEquals(expanded.getItem(0).getPubDate(), current().getItem(0).getPubDate());
		assertEquals(3723, current().getItem(0).getDuration());
	}

	@Test
	public void loadOfAnOldFileIsStale() throws Exception {
		expand();
		File saved = app.getFileStreamPath(file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Back-dates the saved timestamp by 2 * 86400000 = 172800000 ms, two days, which the
		// manager must report as STALE, leaving the slot null.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		setCurrent(null);
		broadcasts.clear();
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), names());
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertNull(current());
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		// No expand ran first, so no file exists; the status is both broadcast and stored in the
		// manager's preferences.
		start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), names());
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", status());
	}

	@Test
	public void cancelWhileTheFeedIsFetchedGivesCancelledExpanding() throws Exception {
		// A proxy that, once the feed request has arrived, hands the manager a CANCEL and answers 404.
		String port = System.getProperty("http.proxyPort");
		Service service = host.get(manager);
		Thread proxyThread;
		// Port 0 lets the system pick a free port; the manager reaches it only because
		// http.proxyPort is pointed at it below.
		try (ServerSocket proxy = new ServerSocket(0)) {
			proxyThread = new Thread(() -> {
				try (Socket socket = proxy.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					// Reads header lines up to the blank line that ends an HTTP request head, so
					// the CANCEL below goes out only once the feed request is in flight.
					while (!request.readLine().isEmpty()) {
						// the request's head
					}
					// Calls the service directly on this thread, not through startService, because
					// the test thread is blocked inside expand() until the 404 arrives.
					service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 99);
					socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			proxyThread.start();
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			expand();
		} finally {
			// Restored in finally so later tests keep reaching PodcastHost even when expand()
			// throws.
			System.setProperty("http.proxyPort", port);
		}
		proxyThread.join();
		assertEquals(List.of("ERROR"), names());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The template is left with no items and nothing is written to the file.
		assertEquals(0, current().size());
		assertFalse(app.getFileStreamPath(file).exists());
	}

	@Test
	public void cancelHandedOverBeforeALoadGivesCancelledLoading() throws Exception {
		expand();
		broadcasts.clear();
		// Both intents are queued before host.run() dispatches either, so the CANCEL is handed
		// over before the LOAD's work completes; one ERROR with CANCELLED_LOADING is expected.
		app.startService(new Intent(prefix() + "action.LOAD").setClass(app, manager).putExtra(EXTRA + "FILENAME", file));
		app.startService(new Intent(prefix() + "action.CANCEL").setClass(app, manager));
		host.run();
		assertEquals(List.of("ERROR"), names());
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
		// A CANCEL with no work running is still remembered: the next EXPAND gives one ERROR with
		// CANCELLED_EXPANDING, and that status is also stored.
		start("CANCEL", new Intent());
		expand();
		assertEquals(List.of("ERROR"), names());
		assertEquals("CANCELLED_EXPANDING", status());
	}

	@Test
	public void aFeedThatFailsGivesErrorExpandingAndKeepsTheSavedList() throws Exception {
		// This first expand writes a good file, and neither failing feed below may change its
		// bytes.
		expand();
		byte[] saved = Files.readAllBytes(app.getFileStreamPath(file).toPath());
		Path broken = Files.createTempDirectory("podcasthost");
		// From here PodcastHost serves from an empty temporary directory, so the feed path first
		// answers 404.
		PodcastHost.setRoot(broken);
		// first 404 (no file), then XML that ends inside an item
		for (String body : new String[] {null, "<rss version=\"2.0\"><channel><item><title>x</title>"}) {
			if (body != null) {
				// The served path is the feed's host name as a directory holding feed.xml, for
				// example podcast4745.example/feed.xml for feed 4745.
				Path feedFile = broken.resolve("podcast" + feed + ".example/feed.xml");
				Files.createDirectories(feedFile.getParent());
				Files.write(feedFile, body.getBytes(StandardCharsets.UTF_8));
			}
			broadcasts.clear();
			expand();
			assertEquals(List.of("ERROR"), names());
			assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertArrayEquals(saved, Files.readAllBytes(app.getFileStreamPath(file).toPath()));
		}
	}

	@Test
	public void onlyThe4740And15828ManagersKeepTheTemplatesTracksAndModes() throws Exception {
		AudioItem own = new AudioItem(TrackType.ASSET, "intro.mp3", "Intro", "", "", "", "", 0, "");
		expand(new PlaylistBuilder(app).setId("Podcast" + id + "/podcast_playlist").setTracks(List.of(own))
				.setCurrentIndex(0).setShuffleMode(ShuffleMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS).build());
		Playlist expanded = current();
		// For 4740 and 15828 the template's own track stays first, ahead of the three feed items,
		// giving 4 items with index 0 and the template's modes. The other managers replace it,
		// giving 3 items, index -1, OFF and SEQUENTIAL.
		boolean keeps = id.equals("4740") || id.equals("15828");
		assertEquals(keeps ? 4 : 3, expanded.size());
		assertEquals(keeps, AudioItem.isSameItem(own, expanded.getItem(0)));
		assertEquals(keeps ? 0 : -1, expanded.getCurrentIndex());
		assertEquals(keeps ? RepeatMode.ALL_TRACKS : RepeatMode.OFF, expanded.getRepeatMode());
		assertEquals(keeps ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, expanded.getShuffleMode());
	}

	/** As the screens' expandPlaylist: an empty template in the static slot, then EXPAND with the four arrays. */
	private void expand() throws Exception {
		// The template has the same shape the screens build; its id must match what the first test
		// expects in PLAYLIST_ID.
		expand(new PlaylistBuilder(app).setId("Podcast" + id + "/podcast_playlist").setMode(PlaylistMode.MANUAL)
				.setShuffleMode(ShuffleMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("teldedor.burmeseradio.Podcast" + id + "_Episode").build());
	}

	private void expand(Playlist template) throws Exception {
		setCurrent(template);
		// Arrays are named by the feed, not the id; id 9926 with feed 4745 gives
		// Podcast4745_track_files and so on.
		String arrays = "Podcast" + feed + "_track_";
		// SAVE_AFTER_EXPANDING makes the manager write the file and send PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		start("EXPAND", new Intent().putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "FILES_RES_ID", array(arrays + "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void start(String action, Intent extras) {
		// The action is set on the caller's intent, so its extras are kept; host.run() then runs
		// the queued service command before the asserts.
		app.startService(extras.setAction(prefix() + "action." + action).setClass(app, manager));
		host.run();
	}

	private String prefix() {
		return "teldedor.burmeseradio.Podcast" + id + ".PlaylistManager.";
	}

	private int array(String name) {
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent b : broadcasts) {
			// Keeps only the part after the last dot, for example
			// ...PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
			names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private String status() {
		// Mode 0 is MODE_PRIVATE; null means no status has been stored for this manager.
		return app.getSharedPreferences("teldedor.burmeseradio.Podcast" + id + ".PlaylistManager", 0).getString("STATUS", null);
	}

	private String[] feedUris() {
		String[] uris = new String[FEED_URIS.length];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = "http://podcast" + feed + ".example/" + FEED_URIS[i];
		}
		return uris;
	}

	private static String[] uris(Playlist playlist) {
		// Fails with an assertion rather than a NullPointerException when the slot is empty.
		assertNotNull(playlist);
		String[] uris = new String[playlist.size()];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = playlist.getItemUri(i);
		}
		return uris;
	}

	private Playlist current() throws Exception {
		// Invoked with a null receiver because getCurrentPlaylist is static on each manager class,
		// so each class has its own slot.
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}
}
