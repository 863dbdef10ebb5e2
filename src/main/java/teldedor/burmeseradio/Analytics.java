package teldedor.burmeseradio;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics service: it sends nothing and only writes one log line per call.
 */
final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	/** Called from onCreate. */
	static void init(Context c) {
		Log.d(TAG, "init " + c.getClass().getSimpleName());
	}

	/** Called from onStart with the screen's kind, "Podcast" or "Podcast Episode". */
	static void startSession(Context c, String screen) {
		Log.d(TAG, "start " + screen + " " + c.getClass().getSimpleName());
	}

	/** Called from onStop. */
	static void endSession(Context c) {
		Log.d(TAG, "end " + c.getClass().getSimpleName());
	}

	/** One event; label may be null. */
	static void trackEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + " / " + action + " / " + label);
	}
}
