package teldedor.burmeseradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.PodcastHost;

/**
 * The app's start (README "Start"): mvn -q test -Dtest=Launch -Dlaunch=Podcast4745. Robolectric is
 * the host: the podcast host's stand-in answers as the HTTP proxy, the screen named by the system
 * property launch is built (an episode screen is opened from its list's first row), ServiceHost runs
 * the services, then the texts of the window are printed and a PNG of it is written under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/** Length given to every audio file of the stand-in; MediaPlayer is shadowed and reads none. */
	static final int AUDIO_MS = 60000;

	@Test
	public void launch() throws Exception {
		String name = System.getProperty("launch", "Podcast4745");
		ServiceHost host = startHost();
		Activity activity;
		if (name.endsWith("_Episode")) {
			String list = name.substring(0, name.length() - "_Episode".length());
			activity = openRow(host, (ListActivity) open(host, screen(list)).get(), 0).get();
		} else {
			activity = open(host, screen(name)).get();
		}
		System.out.print(texts(activity));
		File png = new File(System.getProperty("launch.dir", "target"), name + ".png");
		writePng(activity, png);
		System.out.println("Picture of the window: " + png.getAbsolutePath());
	}

	private static Class<? extends Activity> screen(String name) throws ClassNotFoundException {
		return Class.forName("teldedor.burmeseradio." + name).asSubclass(Activity.class);
	}

	/**
	 * Starts the podcast host's stand-in as the JVM's HTTP proxy, makes its audio files known to the
	 * shadowed MediaPlayer under their http:// URIs and download paths, and binds the two services the screens bind.
	 */
	static ServiceHost startHost() throws IOException {
		PodcastHost.startAsProxy();
		try (DirectoryStream<Path> hosts = Files.newDirectoryStream(PodcastHost.ROOT, Files::isDirectory)) {
			for (Path dir : hosts) {
				try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.mp3")) {
					for (Path file : files) {
						String uri = "http://" + dir.getFileName() + "/" + file.getFileName();
						ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
						// and the path that AudioCacheService downloads it to
						ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap().createPath(uri)),
								new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
					}
				}
			}
		}
		// The cache first: AudioService binds it when it is created.
		return new ServiceHost()
				.bindFor(AudioCacheService.class, "teldedor.burmeseradio.AudioCache.action.START")
				.bindFor(AudioService.class, "teldedor.burmeseradio.audio.action.START", "teldedor.burmeseradio.audio.action.PLAY");
	}

	/** Creates, starts and shows a screen, then lets the services answer it. */
	static <T extends Activity> ActivityController<T> open(ServiceHost host, Class<T> screen) {
		return open(host, Robolectric.buildActivity(screen));
	}

	static <T extends Activity> ActivityController<T> open(ServiceHost host, ActivityController<T> controller) {
		controller.setup();
		host.run();
		layout(controller.get());
		return controller;
	}

	/** Taps a row of a list screen and opens the screen it starts. */
	static ActivityController<? extends Activity> openRow(ServiceHost host, ListActivity list, int position)
			throws ClassNotFoundException {
		shadowOf(list.getListView()).performItemClick(position);
		return open(host, started(list));
	}

	/** The screen an activity started last, built with the intent it was started with. */
	static ActivityController<? extends Activity> started(Activity activity) throws ClassNotFoundException {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent);
	}

	/** Measures and lays the window out at the display's size, so the list has its rows. */
	static void layout(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	/** The window's title, then each shown text of its content; a list's rows one a line. */
	static String texts(Activity activity) {
		layout(activity);
		ActionBar bar = activity.getActionBar();
		StringBuilder out = new StringBuilder("Title: ").append(bar != null ? bar.getTitle() : activity.getTitle()).append('\n');
		collect(activity.findViewById(android.R.id.content), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(list.getChildAt(i), row);
				out.append("Row ").append(list.getFirstVisiblePosition() + i + 1).append(": ")
						.append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
	}

	static void writePng(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
