package teldedor.burmeseradio;

import android.graphics.Color;

/**
 * Parses the screens' fixed status text colours.
 */
final class ColorParser {
	private ColorParser() {
	}

	/** "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException for anything else. */
	static int parseColor(String s) {
		return Color.parseColor(s);
	}
}
