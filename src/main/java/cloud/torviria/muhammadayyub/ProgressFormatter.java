package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for the screens.
 */
public class ProgressFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05", 3725000 gives
     * "1:02:05".
     */
    public static String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Seconds in the same form as formatTime.
     */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /**
     * Fills format's two arguments with the short sizes of bytes and totalBytes, e.g. "Downloading
     * 1.2 MB of 3.4 MB".
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes as whole kilobytes, small enough for a ProgressBar's int range.
     */
    public static int formatBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
