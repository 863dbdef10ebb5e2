package teldedor.burmeseradio;

import java.util.Locale;

/**
 * A live stream's status as its SHOUTcast status page (7.html) gives it: a line
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * empty() stands for no metadata and is compared by identity.
 */
final class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no metadata" instance, also handed over when a fetch fails. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads the status line from a 7.html body (the text in its body element, else the text without
	 * tags). Null when it is not a status line: fewer than 6 fields, or one of the first 6 not a number.
	 * The song title is everything after the 6th comma.
	 */
	static StreamMetadata parse(String body) {
		if (body == null) {
			return null;
		}
		String lower = body.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		String text = start >= 0 && end > start ? body.substring(start + 6, end) : body.replaceAll("<[^>]*>", "");
		String[] parts = text.trim().split(",", 7);
		if (parts.length < 6) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5],
				parts.length > 6 ? parts[6] : "");
	}

	/** STREAMSTATUS: 0 offline, anything else online. */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	/** In kbps. */
	int getBitrate() {
		return bitrate;
	}

	/** The song now playing; "" when the page names none. */
	String getSongTitle() {
		return songTitle;
	}
}
