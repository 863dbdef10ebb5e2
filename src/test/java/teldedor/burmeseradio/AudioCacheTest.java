package teldedor.burmeseradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.PodcastHost;

/**
 * Downloads, deletes and cache switches through AudioCacheService as the screens call it, with the
 * podcast host's stand-in reached through the proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String EPISODE = "http://podcast4740.example/episode2.mp3";
	private static final String FD = "teldedor.burmeseradio.FileDownloader.broadcast.";
	private static final String AC = "teldedor.burmeseradio.AudioCache.broadcast.";
	private static final String EXTRA = "teldedor.burmeseradio.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PodcastHost.startAsProxy();
		host = new ServiceHost();
		cache = host.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void downloadEndsDownloadedWithTheFileOnDisk() throws Exception {
		assertTrue(cache.download(EPISODE, false, true));
		host.run();

		assertTrue(cache.isCached(EPISODE));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
		byte[] served = Files.readAllBytes(PodcastHost.ROOT.resolve("podcast4740.example/episode2.mp3"));
		assertArrayEquals(served, Files.readAllBytes(new File(cache.getFilePath(EPISODE)).toPath()));
		assertFalse(new File(cache.getFilePath(EPISODE) + ".part").exists());
		assertEquals(List.of(AC + "STATUS_CHANGE", AC + "STATUS_CHANGE", AC + "DOWNLOADING", AC + "STATUS_CHANGE", AC + "DOWNLOADED"),
				actions(AC));
		Intent last = last(FD + "PROGRESS");
		assertEquals(served.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", -1));
		assertEquals(served.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", -1));
		assertTrue(last(AC + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals(cache.getFilePath(EPISODE), last(AC + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void secondRequestIsAnsweredFromTheCacheWithoutAFetch() {
		cache.download(EPISODE, false, false);
		host.run();

		assertTrue(cache.download(EPISODE, false, true));
		assertNull(shadowOf(app).getNextStartedService());
		host.run();

		assertEquals(1, actions(FD + "DOWNLOADING").size());
		assertEquals(CacheStatus.READY, cache.getStatus(EPISODE));
		assertTrue(last(AC + "ALREADY_IN_CACHE").getBooleanExtra(EXTRA + "AUTOPLAY", false));
	}

	@Test
	public void htmlAnswerIsRefused() {
		String page = "http://podcast9926.example/7.html";
		cache.download(page, false, false);
		host.run();

		assertEquals(CacheStatus.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getFilePath(page)).exists());
		assertFalse(new File(cache.getFilePath(page) + ".part").exists());
		assertTrue(last(FD + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void missingFileGivesError() {
		String missing = "http://podcast4740.example/episode9.mp3";
		cache.download(missing, false, false);
		host.run();

		assertEquals(CacheStatus.ERROR, cache.getStatus(missing));
		assertFalse(cache.isCached(missing));
		assertEquals("HTTP 404 Not Found", last(FD + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("HTTP 404 Not Found", last(AC + "ERROR").getStringExtra(EXTRA + "FILE"));
	}

	/** The stand-in serves whole files at once, so this host sends one chunk and waits for the cancel. */
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch firstChunk = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 20000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[10000]);
				out.flush();
				firstChunk.countDown();
				rest.await(10, TimeUnit.SECONDS);
				out.write(new byte[10000]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		try {
			cache.download(EPISODE, false, false);
			FileDownloader downloader = host.get(FileDownloader.class);
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			assertTrue(firstChunk.await(10, TimeUnit.SECONDS));
			for (int i = 0; i < 100 && cache.getStatus(EPISODE) != CacheStatus.DOWNLOADING; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			cache.cancelDownload(EPISODE);
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			rest.countDown();
			host.run();
		} finally {
			slow.stop(0);
		}

		assertEquals(CacheStatus.CANCELLED, cache.getStatus(EPISODE));
		assertFalse(cache.isCached(EPISODE));
		assertNotNull(last(FD + "CANCELLED"));
		assertFalse(new File(cache.getFilePath(EPISODE)).exists());
		assertFalse(new File(cache.getFilePath(EPISODE) + ".part").exists());
	}

	@Test
	public void deleteItemRemovesTheFile() {
		cache.download(EPISODE, false, false);
		host.run();
		String path = cache.getFilePath(EPISODE);

		assertTrue(cache.deleteItem(EPISODE));
		host.run();

		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(EPISODE));
		assertEquals(CacheStatus.READY, cache.getStatus(EPISODE));
		assertEquals(path, last(AC + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void switchCacheSavesTheFirstFileAndLoadsTheSecond() {
		cache.switchCache("Podcast4740_cache.dat");
		host.run();
		cache.setProgress(EPISODE, 1234);
		cache.setStatus(EPISODE, CacheStatus.PAUSED);

		cache.switchCache("Podcast4745_cache.dat");
		host.run();

		assertEquals(List.of(AC + "LOADED", AC + "STATUS_CHANGE", AC + "SAVED", AC + "LOADED"), actions(AC));
		assertEquals("Podcast4745_cache.dat", last(AC + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(cache.hasItem(EPISODE));

		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.switchCache("Podcast4740_cache.dat");
		host.run();
		assertEquals(1234, again.getProgress(EPISODE));
		assertEquals(CacheStatus.PAUSED, again.getStatus(EPISODE));
	}

	@Test
	public void corruptCacheFileGivesErrorAndNoLoad() throws Exception {
		Files.write(new File(app.getFilesDir(), "Podcast4740_cache.dat").toPath(), new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 0});
		cache.setProgress(EPISODE, 1234);

		cache.switchCache("Podcast4740_cache.dat");
		host.run();

		assertEquals(List.of(AC + "ERROR"), actions(AC));
		assertEquals(1234, cache.getProgress(EPISODE));
	}

	@Test
	public void mapCrossesAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.updateStatus(EPISODE, 1234, CacheStatus.DOWNLOADED);
		map.setCached(EPISODE, true);
		map.setPath(EPISODE, "/x/episode2.mp3");
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(EPISODE));
		assertEquals(1234, copy.getProgress(EPISODE));
		assertTrue(copy.isCached(EPISODE));
		assertEquals("/x/episode2.mp3", copy.getFilePath(EPISODE));
		parcel.recycle();
	}

	@Test
	public void downloadIsRefusedWithStorageUnmounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		assertFalse(cache.download(EPISODE, false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private List<String> actions(String prefix) {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().startsWith(prefix)) {
				actions.add(i.getAction());
			}
		}
		return actions;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}
}
