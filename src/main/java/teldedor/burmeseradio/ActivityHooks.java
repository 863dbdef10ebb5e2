package teldedor.burmeseradio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside activity hooks (an ad-like service): the lifecycle hooks do nothing,
 * and a hook handed a Runnable runs it at once.
 */
final class ActivityHooks {
	private ActivityHooks() {
	}

	static void onCreate(Activity a) {
	}

	static void onStart(Activity a) {
	}

	static void onRestart() {
	}

	static void onResume(Activity a) {
	}

	static void onPause(Activity a) {
	}

	static void onStop(Activity a) {
	}

	static void onDestroy(Activity a) {
	}

	static void onBackPressed(Activity a) {
	}

	/** content is the screen's contentLayout and may be null. */
	static void setupLayout(Activity a, LinearLayout content) {
	}

	/** Runs r (which opens the episode screen) at once, on the calling thread. */
	static void runWhenReady(Activity a, Runnable r) {
		r.run();
	}
}
