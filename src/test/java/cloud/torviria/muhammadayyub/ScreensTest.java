/*
 * Drives the screens around the list: the episode screen opened by tapping a row, the preferences
 * screen and its play mode, the ringtone service, the track-info dialog, the scrim layouts, the
 * parent lookup and the stream status parser. openList mounts external storage, starts the feed
 * and launches the list. openEpisode taps a row and launches exactly the intent that tap started,
 * so each later screen depends on the earlier one's output. Launches are recorded for tearDown,
 * which destroys the live ones before stopping the feed. Broadcasts are captured through listen,
 * and MediaStoreStub, registered under the media authority, keeps whatever the ringtone service
 * inserts.
 */
package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * URL of row 0's episode; it keys the fake metadata and is used to check the download.
     */
    private static final String EPISODE_3 = "http://muhammadayyub.torviria.cloud/podcast/episode-3.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        // Screens a test already destroyed are skipped, and the feed is stopped only after the
        // screens are gone.
        for (ActivityController<?> screen : screens) {
            if (!((Activity) screen.get()).isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        AppHost.stopFeed();
    }

    @Test
    public void screensOpenWithTheirToolbarAndUpReturnsToTheList() throws Exception {
        Podcast26043 list = openList();
        assertEquals("Podcast", toolbar(list).getTitle());
        assertIsActionBar(toolbar(list), list.getSupportActionBar());
        // The list is the top screen, so its toolbar shows no Up button.
        assertNull(upButton(list));

        Podcast26043_Episode episode = openEpisode(list, 0);
        assertEquals("Podcast", toolbar(episode).getTitle());
        assertIsActionBar(toolbar(episode), episode.getSupportActionBar());

        upButton(episode).performClick();
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast26043.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the list already below rather than stacking a new copy, and the
        // episode screen finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeScreenShowsTheTappedEpisodeAndPreparesItsMenu() throws Exception {
        Podcast26043 list = openList();
        AudioItem item = list.playlist.getItem(1);
        Podcast26043_Episode episode = openEpisode(list, 1);

        assertEquals("Episode 2: C", text(episode, R.id.title_text));
        // The track line is the one-based position over the count, so index 1 of three shows 2 of
        // 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The expected date is computed with the same DateUtils call at test time, so the relative
        // text matches whatever the current date is.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse(item.pubDate).getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(episode, R.id.date_text));
        assertEquals(item.description, text(episode, R.id.description_text));
        // The feed gives the episode a one-second duration, shown in ProgressFormatter's format.
        assertEquals(ProgressFormatter.formatDuration(1), text(episode, R.id.time_total));

        Menu menu = toolbar(episode).getMenu();
        // Share is absent from the menu altogether, while goto and download exist but are hidden.
        assertNull(menu.findItem(R.id.share));
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.preferences).isVisible());

        // Playing this episode, then showing another: "go to current track" appears.
        episode.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        // The episode controller is screens index 1, after the list; a new intent with TRACK_INDEX
        // 2 switches the same screen to another episode, and now the current track differs, so
        // goto appears.
        screens.get(1).newIntent(new Intent(context, Podcast26043_Episode.class)
                .putExtra("TRACK_INDEX", 2));
        AppHost.settle();
        assertEquals("Episode 1: A", text(episode, R.id.title_text));
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
    }

    @Test
    public void preferencesSetThePlayModeThatPlayObeys() throws Exception {
        Podcast26043 list = openList();
        // performIdentifierAction runs the menu item's handler and returns true when it was
        // handled.
        assertTrue(toolbar(list).getMenu().performIdentifierAction(R.id.preferences, 0));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
        PodcastPreferences preferences = launch(PodcastPreferences.class, opened);
        assertEquals("Preferences", toolbar(preferences).getTitle());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getEntries()[0].toString());
        assertEquals("Download, then play", playMode.getEntries()[1].toString());
        assertEquals("Stream", playMode.getSummary().toString());
        // What choosing the second entry in the list dialog does.
        if (playMode.callChangeListener("DOWNLOAD")) {
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download, then play", playMode.getSummary().toString());
        // The stored value is read back through getDefaultPlayMode, the same path play uses.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
        upButton(preferences).performClick();
        assertTrue(preferences.isFinishing());

        // Play on an episode not yet downloaded now downloads it first.
        Podcast26043_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        AppHost.settle();
        // In DOWNLOAD mode, play fetches the episode into the cache service first.
        assertTrue(AppHost.service(AudioCacheService.class).isDownloaded(EPISODE_3));
    }

    @Test
    public void ringtoneServiceCopiesTheEpisodeAndSetsTheSoundAsked() throws Exception {
        // Registering the stub under the media authority sends the service's MediaStore inserts to
        // it.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Podcast26043 list = openList();
        List<String> heard = listen("cloud.torviria.muhammadayyub.SetRingtoneService.RINGTONE_SET",
                "cloud.torviria.muhammadayyub.SetRingtoneService.ERROR");

        // The build keeps the ringtone menus off; this is what their handler ends in.
        Method setRingtone = Podcast26043.class.getDeclaredMethod("setRingtone", int.class, int.class);
        setRingtone.setAccessible(true);
        setRingtone.invoke(list, 0, RingtoneManager.TYPE_NOTIFICATION);
        AppHost.settle();

        assertEquals(List.of("RINGTONE_SET"), heard);
        // The copy lands in the public notifications folder under the URL's last path segment.
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "episode-3.wav");
        assertEquals(8044, copy.length());
        ContentValues row = MediaStoreStub.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertEquals("Episode 3: E", row.getAsString("title"));
        // Only the flag for the type asked is set; is_ringtone stays false for a notification.
        assertTrue(row.getAsBoolean("is_notification"));
        assertFalse(row.getAsBoolean("is_ringtone"));
        // The default notification sound is the URI the stub returned for the insert, the first
        // row's .../1.
        assertEquals(MediaStoreStub.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoHandlerShowsTheEpisodesMetadata() throws Exception {
        // The source is keyed by the episode URL with no headers, so the retriever finds this
        // metadata when it opens that URL.
        DataSource source = DataSource.toDataSource(EPISODE_3, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "E tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        Podcast26043 list = openList();

        RoboMenuItem info = new RoboMenuItem(0);
        // The item id names row 0, and the group id selects which handler onContextItemSelected
        // runs, here the one that shows track info.
        info.setGroupId(6);
        assertTrue(list.onContextItemSelected(info));
        AppHost.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The feed title and the file's own title are shown on one field, separated by a blank
        // line.
        assertEquals("Episode 3: E\n\nE tone", text(dialog, R.id.title_text));
        // The metadata bitrate of 128000 is shown as 128.
        assertEquals("Online\n0 of 0\n0\n0\n128", text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second E.", text(dialog, R.id.description_text));
    }

    @Test
    public void scrimIsPaintedOverTheInsetsOnly() {
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs)};
        for (View layout : layouts) {
            // Before insets are set the layout skips drawing; afterwards it draws.
            assertTrue(layout.willNotDraw());
            Rect insets = new Rect(0, 75, 0, 126);
            if (layout instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            }
            // Zeroing the passed Rect afterwards proves the layout kept its own copy of the
            // insets.
            insets.set(0, 0, 0, 0);
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 1080, 1920);
            final List<String> painted = new ArrayList<>();
            // The Canvas subclass records each drawRect call instead of drawing.
            layout.draw(new Canvas() {
                @Override
                public void drawRect(Rect r, Paint paint) {
                    painted.add(r.toShortString() + " " + Integer.toHexString(paint.getColor()));
                }
            });
            // With top 75 and bottom 126 on a 1080x1920 layout, the bottom band starts at
            // 1920-126=1794; the left and right insets are zero, so their bands have zero width
            // but are still painted, in the order top, bottom, left, right.
            assertEquals(List.of("[0,0][1080,75] 80ff0000", "[0,1794][1080,1920] 80ff0000",
                    "[0,75][0,1794] 80ff0000", "[1080,75][1080,1794] 80ff0000"), painted);
        }
    }

    @Test
    public void parentIsLookedUpAmongTheNamedClassesOtherThanTheScreenItself() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // The list screen is not reachable as its own parent, while the episode screen reaches it.
        assertFalse(checker.isReachable(Robolectric.buildActivity(Podcast26043.class).get(), "material"));
        assertTrue(checker.isReachable(
                Robolectric.buildActivity(Podcast26043_Episode.class).get(), "material"));
    }

    @Test
    public void playModeIsStreamUntilAnotherIsStored() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));
        // commit writes synchronously, so the next read sees DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
    }

    @Test
    public void streamStatusLineIsReadAndAnyOtherPageReportedBad() throws Exception {
        // A one-element array lets the handler lambda serve whichever page the test puts in later.
        final String[] page = {"<html><body>12,1,30,100,500,128,Artist - Song, Live &amp; Loud</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server answers only /7.html, so the task must read the status from that path on the
        // stream's host rather than from the stream URL itself.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            final List<Object> reported = new ArrayList<>();
            InfoTask.FeedbackInterface feedback = new InfoTask.FeedbackInterface() {
                @Override
                public void updateTrackInfo(TrackMetadata metadata) {
                    reported.add(metadata);
                }

                @Override
                public void badHtml(String data) {
                    reported.add(data);
                }
            };
            AppHost.settle();
            new StreamInfoTask(feedback).execute(stream);
            AppHost.settle();
            // The line's first six comma-separated numbers fill the counters, and the rest, commas
            // included, becomes the title with &amp; decoded to &.
            TrackMetadata metadata = (TrackMetadata) reported.remove(0);
            assertEquals("Artist - Song, Live & Loud", metadata.getTitle());
            assertEquals("12 1 30 100 500 128", metadata.currentListeners + " " + metadata.online + " "
                    + metadata.peakListeners + " " + metadata.maxListeners + " "
                    + metadata.listenerLimit + " " + metadata.bitrate);

            // A page without the status line makes the task report the stream URL as bad and then
            // send empty metadata, in that order.
            page[0] = "<html><body>Not found</body></html>";
            new StreamInfoTask(feedback).execute(stream);
            AppHost.settle();
            assertEquals(List.of(stream, TrackMetadata.empty()), reported);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** The media store's part: keeps the rows inserted and gives their type. */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * The lists are static so the test can read them without the provider instance; onCreate
         * clears them, so each registration starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static final List<Uri> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            uris.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Each insert appends its one-based row number, so the first insert under a URI
            // returns that URI followed by /1.
            uris.add(Uri.withAppendedPath(uri, String.valueOf(rows.size())));
            return uris.get(uris.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            // getType reverses insert: the last segment minus one indexes rows, returning the
            // mime_type the service stored.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString("mime_type");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Podcast26043 openList() throws Exception {
        // External storage is marked mounted so downloads and copies have somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.startFeed();
        return launch(Podcast26043.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Taps the row and opens the episode screen it starts. */
    private Podcast26043_Episode openEpisode(Podcast26043 list, int index) {
        row(list, index).performClick();
        AppHost.settle();
        // The exact intent the tap started is launched, so its TRACK_INDEX reaches the episode
        // screen.
        return launch(Podcast26043_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private <T extends Activity> T launch(Class<T> screenClass, Intent intent) {
        ActivityController<T> screen = AppHost.launch(screenClass, intent);
        screens.add(screen);
        return screen.get();
    }

    private List<String> listen(String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the last dot is kept, for example RINGTONE_SET.
                heard.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        return heard;
    }

    private static View row(Podcast26043 list, int index) {
        // Queued main-looper work runs for 100 ms first, so the rows are laid out before being
        // read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return recycler.getChildAt(index);
    }

    private static Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.toolbar);
    }

    private static void assertIsActionBar(Toolbar toolbar, ActionBar actionBar) {
        assertNotNull(actionBar);
        assertEquals(toolbar.getTitle(), actionBar.getTitle());
    }

    /** The toolbar's Up button, or null when Up is not shown. */
    private static View upButton(Activity screen) {
        Toolbar toolbar = toolbar(screen);
        // The first ImageButton child of the toolbar is taken as the Up button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
