package teldedor.burmeseradio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar steps shared by the list and episode screens. The podcast table is the manifest: a
 * podcast's index is the position of its list activity there, and its title is that activity's label.
 */
final class ActionBarHelper {
	private ActionBarHelper() {
	}

	private static ActivityInfo[] activities(Context c) {
		try {
			ActivityInfo[] list = c.getPackageManager().getPackageInfo(c.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
			return list != null ? list : new ActivityInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			return new ActivityInfo[0];
		}
	}

	/**
	 * Index of the list activity named listActivityClass (e.g. "teldedor.burmeseradio.Podcast4740"),
	 * -1 when the manifest does not declare it.
	 */
	static int getPodcastIndex(Context c, String listActivityClass) {
		ActivityInfo[] list = activities(c);
		for (int i = 0; i < list.length; i++) {
			if (list[i].name.equals(listActivityClass)) {
				return i;
			}
		}
		return -1;
	}

	/** Title of the podcast at index; app_name when out of range. */
	static String getPodcastTitle(Context c, int index) {
		ActivityInfo[] list = activities(c);
		if (index >= 0 && index < list.length) {
			return list[index].loadLabel(c.getPackageManager()).toString();
		}
		return c.getString(R.string.app_name);
	}

	/** Home-as-up for the episode screens; a null background keeps the theme's. */
	static void setupActionBar(ActionBar bar, boolean homeAsUp, Drawable background) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setHomeButtonEnabled(homeAsUp);
		if (background != null) {
			bar.setBackgroundDrawable(background);
		}
	}

	static void setTitle(ActionBar bar, String title) {
		bar.setTitle(title);
	}

	/** Titles the bar with the podcast at index. The app ships no per-podcast style beyond that. */
	static void applyTheme(Context c, ActionBar bar, int index) {
		if (bar == null) {
			return;
		}
		if (index >= 0) {
			bar.setTitle(getPodcastTitle(c, index));
		}
	}

	/** The screens inflate and handle all their items themselves; no shared item is added. */
	static void addMenuItems(MenuInflater inflater, Menu menu) {
	}

	/** Up (home) finishes the screen; any other item is left to the caller. */
	static boolean handleMenuItem(Activity a, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			a.finish();
			return true;
		}
		return false;
	}
}
