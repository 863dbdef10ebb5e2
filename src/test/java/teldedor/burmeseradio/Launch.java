package teldedor.burmeseradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.PodcastHost;

/**
 * The app's start (README "Start"): mvn -q test -Dtest=Launch -Dlaunch=Podcast4745. Robolectric is
 * the host: the podcast host's stand-in answers as the HTTP proxy, the screen named by the system
 * property launch is built (an episode screen is opened from its list's first row; Podcast15828_Episode,
 * which has no list screen, as openPodcast15828Episode starts it), ServiceHost runs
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
		if (name.equals("Podcast15828_Episode")) {
			activity = openPodcast15828Episode(host, 0).get();
		} else if (name.endsWith("_Episode")) {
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
	 * Starts the podcast host's stand-in as the JVM's HTTP proxy, makes its audio files (episodes and live
	 * streams) known to the shadowed MediaPlayer under their http:// URIs and download paths, and binds the
	 * two services the screens bind.
	 */
	static ServiceHost startHost() throws IOException {
		PodcastHost.startAsProxy();
		try (DirectoryStream<Path> hosts = Files.newDirectoryStream(PodcastHost.ROOT, Files::isDirectory)) {
			for (Path dir : hosts) {
				try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "{*.mp3,live}")) {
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

	/**
	 * Opens Podcast15828_Episode as its list screen, absent from this version, would: a playlist built by
	 * PlaylistBuilder from the stand-in's feed of podcast 4745 becomes the manager's current playlist, then
	 * the screen is started on the episode at index.
	 */
	static ActivityController<Podcast15828_Episode> openPodcast15828Episode(ServiceHost host, int index) {
		Podcast15828_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("Podcast15828/podcast_playlist_15828", "Podcast 15828")
				.setDetailActivity("teldedor.burmeseradio.Podcast15828_Episode")
				.addTracks(new String[] {"http://podcast4745.example/feed.xml"}, new String[] {"Podcast 4745"},
						new String[] {""}, new String[] {"podcast_feed"})
				.build());
		return showPodcast15828Episode(host, index);
	}

	/** Starts Podcast15828_Episode on the episode at index of the manager's current playlist, as a row tap would. */
	static ActivityController<Podcast15828_Episode> showPodcast15828Episode(ServiceHost host, int index) {
		Intent show = new Intent(RuntimeEnvironment.getApplication(), Podcast15828_Episode.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index);
		return open(host, Robolectric.buildActivity(Podcast15828_Episode.class, show));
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

	// The screen tests' shared steps.

	/** Clicks a view of a screen, lets the services answer and lays the window out again. */
	static void click(ServiceHost host, Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		host.run();
		layout(activity);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Lays a list screen out and returns the row shown for this position. */
	static View row(ListActivity list, int position) {
		layout(list);
		return list.getListView().getChildAt(position - list.getListView().getFirstVisiblePosition());
	}

	/** The titles of the rows shown. */
	static List<String> rows(ListActivity list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getListView().getChildCount(); i++) {
			titles.add(text(list.getListView().getChildAt(i), R.id.title_text));
		}
		return titles;
	}

	/** A progress spinner shows in the window (the refresh item's action view). */
	static boolean spinner(Activity activity) {
		return hasProgressBar(activity.getWindow().getDecorView());
	}

	/** Notes on each broadcast with this action that the screen receives whether a spinner shows then. */
	static List<Boolean> spinnerOn(Activity activity, String action) {
		List<Boolean> seen = new ArrayList<>();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(spinner(activity));
			}
		}, new IntentFilter(action));
		return seen;
	}

	private static boolean hasProgressBar(View view) {
		if (view instanceof ProgressBar) {
			return view.isShown();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasProgressBar(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Long-presses a row and returns the titles of the menu the screen builds (left open). */
	static List<String> contextMenu(ListActivity list, int position) {
		assertTrue(list.getListView().showContextMenuForChild(row(list, position)));
		return menu();
	}

	/** Long-presses a view of a screen and returns the titles of its menu (left open). */
	static List<String> contextMenu(Activity activity, int id) {
		layout(activity);
		assertTrue(activity.findViewById(id).showContextMenu());
		return menu();
	}

	/** The titles of the context menu on show. */
	static List<String> menu() {
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			titles.add(entries.getAdapter().getItem(i).toString());
		}
		return titles;
	}

	/** Picks the entry with this title from the context menu on show. */
	static void pick(String title) {
		List<String> titles = menu();
		assertTrue(titles.toString(), titles.contains(title));
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(titles.indexOf(title));
	}

	/** Picks an entry of the context menu on show, lets the services answer and lays the window out again. */
	static void choose(ServiceHost host, Activity activity, String title) {
		pick(title);
		host.run();
		layout(activity);
	}

	/** Long-presses a row and chooses the entry with this title from the menu the screen builds. */
	static void choose(ServiceHost host, ListActivity list, int position, int title) {
		contextMenu(list, position);
		choose(host, list, list.getString(title));
	}

	/** The options menu as the window builds and prepares it. */
	static Menu optionsMenu(Activity activity) {
		RoboMenu options = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options));
		assertTrue(activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options));
		return options;
	}

	/** Asks a list screen for a row's track info as the context menu's track info choice (group 6) does. */
	static Dialog trackInfo(ServiceHost host, Activity list, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		list.onContextItemSelected(item);
		host.run();
		return ShadowDialog.getLatestDialog();
	}
}
