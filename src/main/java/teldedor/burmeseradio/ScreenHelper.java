package teldedor.burmeseradio;

import android.app.Activity;

/**
 * Screen settings step of the list screens' onCreate. No caller or preference names a setting, so
 * it changes nothing.
 */
final class ScreenHelper {
	private ScreenHelper() {
	}

	static void applyScreenSettings(Activity a) {
	}
}
