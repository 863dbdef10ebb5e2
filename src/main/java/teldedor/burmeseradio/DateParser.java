package teldedor.burmeseradio;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds carry: RFC 822 (pubDate), ISO 8601 and a bare year.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * The date the whole text gives, or null for null, empty or unreadable text.
     */
    public static Date parse(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        String text = s.trim();
        for (String format : FORMATS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = parser.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
