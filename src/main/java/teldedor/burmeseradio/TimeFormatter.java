package teldedor.burmeseradio;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of the screens' times and download sizes.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/** A position in ms as "m:ss", or "h:mm:ss" from one hour on; negative gives "0:00". */
	static String formatMillis(long ms) {
		long s = ms < 0 ? 0 : ms / 1000;
		if (s >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
		}
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	/** A duration in seconds (AudioItem.getDuration()), in the same form as formatMillis. */
	static String formatSeconds(long s) {
		return formatMillis(s * 1000);
	}

	/** fmt (downloading_x_of_y_bytesize) with the two sizes as %1$s and %2$s. */
	static String formatDownloadProgress(Context c, long done, long total, String fmt) {
		return String.format(fmt, Formatter.formatFileSize(c, done), Formatter.formatFileSize(c, total));
	}

	/** fmt (downloading_x_bytesize) with the size as %1$s, for a download of unknown total. */
	static String formatBytes(Context c, long done, String fmt) {
		return String.format(fmt, Formatter.formatFileSize(c, done));
	}

	/** Bytes as a progress bar value (kilobytes), so done and total fit an int alike. */
	static int toProgressValue(long bytes) {
		return (int) (bytes / 1024);
	}
}
