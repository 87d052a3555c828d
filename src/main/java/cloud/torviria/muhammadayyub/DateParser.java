package cloud.torviria.muhammadayyub;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds and tags carry: RFC 822 dates as RSS uses them
 * ("Tue, 10 Jun 2003 04:00:00 GMT", the day name and the seconds optional, the zone as a name or
 * an offset) and a plain year ("2003").
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "yyyy",
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is null or matches none of the forms as a whole.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
