/*
 * Opens the launcher activity under Robolectric with the feed stub running, prints the toolbar
 * title, the loaded playlist's title and the texts of each recycler row on screen, then draws the
 * whole window into a PNG. The stub is started before the launch and stopped in the finally block,
 * so it is shut down even when launching or printing throws.
 */
package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: asserts nothing. Opens the launcher screen as the launcher intent does,
 * with the feed stub serving the podcast, and prints what the screen shows. Run it with
 * `mvn -q test -Dtest=StartApp` (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startFeed();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = AppHost.launch(Podcast26043.class, launcher).get();
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            System.out.println("Title: " + toolbar.getTitle());
            Playlist playlist = ((Podcast26043) screen).playlist;
            // A null playlist prints "none" rather than failing.
            System.out.println("Feed: " + (playlist != null ? playlist.title : "none"));
            RecyclerView list = screen.findViewById(R.id.recycler);
            // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
            // item.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
            savePicture(screen.getWindow().getDecorView(), "target/start.png");
        } finally {
            AppHost.stopFeed();
        }
    }

    /** The shown texts of a row, in layout order. */
    private static String texts(View view) {
        // INVISIBLE and GONE views both yield an empty string, which drops their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    // The separator goes only between non-empty texts, so children "A", "" and "B"
                    // give "A | B".
                    result.append(result.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return result.toString();
    }

    private static void savePicture(View window, String path) {
        // Failures opening the file, creating the bitmap or loading native graphics are caught as
        // Exception or LinkageError, so a missing picture only prints a line.
        try (OutputStream out = new FileOutputStream(path)) {
            // A window of zero width or height makes createBitmap throw, which ends in "No
            // picture".
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Picture: " + path);
        } catch (Exception | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
