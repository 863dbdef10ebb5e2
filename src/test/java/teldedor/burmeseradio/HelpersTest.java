/*
 * Checks helpers that work without the audio service. It reads the play_mode list preference back
 * through PodcastPreferences.getPlayMode, checks the TimeFormatter texts for durations and
 * download sizes, and counts PositionTimer ticks on the main looper's fake clock. Each test builds
 * only what it needs and compares plain return values.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The preferences screen, the texts the screens show, the podcast table and the position timer.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	@SuppressWarnings("deprecation")
	public void playModeChosenOnThePreferencesScreenIsWhatGetPlayModeReturns() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference playMode = (ListPreference) screen.findPreference("play_mode");
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));

		// setValue stores the entry value at index 1 in the default shared preferences, which
		// getPlayMode reads back as DOWNLOAD.
		playMode.setValue(playMode.getEntryValues()[1].toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

		// a value no PlayMode names falls back to streaming
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "RADIO").commit();
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
	}

	@Test
	public void timeTexts() {
		// 999 ms rounds down to 0:00, 187000 ms is 3 min 7 s, and 3723000 ms is 1 h 2 min 3 s,
		// which switches to the h:mm:ss form; -1 also prints 0:00.
		assertEquals("0:00", TimeFormatter.formatMillis(999));
		assertEquals("3:07", TimeFormatter.formatMillis(187000));
		assertEquals("1:02:03", TimeFormatter.formatMillis(3723000));
		assertEquals("0:00", TimeFormatter.formatMillis(-1));
		assertEquals("3:07", TimeFormatter.formatSeconds(187));
	}

	@Test
	public void downloadTexts() {
		// 1500000 bytes is expected as 1.50 MB, so sizes are shown in decimal megabytes with two
		// places.
		assertEquals("Downloading 1.50 MB of 3.00 MB", TimeFormatter.formatDownloadProgress(app, 1500000, 3000000,
				app.getString(R.string.downloading_x_of_y_bytesize)));
		assertEquals("Downloading 1.50 MB", TimeFormatter.formatBytes(app, 1500000, app.getString(R.string.downloading_x_bytesize)));
		// a 5 GB episode still fits the progress bar's int
		assertEquals(4882812, TimeFormatter.toProgressValue(5000000000L));
	}

	@Test
	public void positionTimerTicksEverySecondUntilStopped() {
		AtomicInteger ticks = new AtomicInteger();
		PositionTimer timer = new PositionTimer(ticks::incrementAndGet);
		// A second start must not add a second chain of ticks: 2500 ms then holds ticks at 1000
		// and 2000 ms only, so the count is 2.
		timer.start();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(2, ticks.get());

		// After stop, five more seconds pass without a single tick.
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, ticks.get());
	}
}
