/*
 * Exercises the podcast list screen and its playlist under Robolectric by launching Podcast26043,
 * reading the rows its RecyclerView lays out, and checking what the playlist manager saved to the
 * playlist file and which status it reports. Every screen is launched through launch(), which
 * records its controller so tearDown can destroy whichever are still alive before stopping the
 * feed. Tests that need episodes call AppHost.startFeed before launching, while feedDown makes the
 * fetch fail instead. Helpers read the saved file back (saved), backdate it (age), and build
 * in-memory playlists of asset tracks (tracks, playlist) for the parsing, freshness and navigation
 * checks.
 */
package cloud.torviria.muhammadayyub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Name of the file the playlist manager saves to; saved() and age() read and rewrite it
     * directly, and the freshness test writes it before each LOAD.
     */
    private static final String FILE = "Podcast26043_playlist.json";
    /**
     * One hour in milliseconds; the tests build every age and the 24-hour limit from it.
     */
    private static final long HOUR = 3600000L;
    /**
     * Row titles in the order the list shows them for the served feed, so Episode 3 is row 0.
     */
    private static final List<String> EPISODES =
            Arrays.asList("Episode 3: E", "Episode 2: C", "Episode 1: A");

    private final Context context = RuntimeEnvironment.getApplication();

    /** Screens launched by the test; closed after it, so their receivers go with them. */
    private final List<ActivityController<? extends Podcast26043>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        // A test may already have destroyed a screen itself, as the reload test does, so only
        // screens still alive are taken through pause, stop and destroy.
        for (ActivityController<? extends Podcast26043> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        AppHost.stopFeed();
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesIt() throws Exception {
        AppHost.startFeed();
        Podcast26043 screen = launch().get();

        assertEquals(EPISODES, titles(screen));
        AudioItem episode = screen.playlist.getItem(0);
        assertEquals("http://muhammadayyub.torviria.cloud/podcast/episode-3.wav", episode.uri);
        assertEquals("A one-second E.", episode.description);
        assertEquals("Mon, 20 Jan 2025 09:00:00 GMT", episode.pubDate);
        assertEquals(1, episode.durationSeconds);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, episode.type);
        // SAVED right after launch shows that expanding and saving both ran while the screen
        // started.
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist.Loader saved = saved();
        // Rebuilding a Playlist from the saved loader proves all three episodes reached the file,
        // not just the screen.
        assertEquals(3, new Playlist(saved, context).size());
        // A timestamp less than an hour old shows the save came from this run.
        assertTrue(System.currentTimeMillis() - saved.timestamp < HOUR);
    }

    @Test
    public void laterStartLoadsWithin24HoursAndExpandsWhenOlder() throws Exception {
        AppHost.startFeed();
        launch().pause().stop().destroy();
        long expanded = saved().timestamp;

        // With the feed unreachable, the second launch can only show the episodes by loading the
        // file, and the unchanged timestamp proves nothing was expanded again.
        feedDown();
        Podcast26043 screen = launch().get();
        assertEquals(EPISODES, titles(screen));
        assertEquals(expanded, saved().timestamp);
        // The second launch is screens index 1; it is closed before the file is rewritten.
        screens.get(1).pause().stop().destroy();

        // Moving the save 25 hours back puts it past the 24-hour limit, so the third launch must
        // expand again and write a new timestamp.
        age(25 * HOUR);
        AppHost.startFeed();
        screen = launch().get();
        assertEquals(EPISODES, titles(screen));
        assertTrue(saved().timestamp > System.currentTimeMillis() - HOUR);
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        AppHost.startFeed();
        Podcast26043 screen = launch().get();
        long expanded = saved().timestamp;
        MenuItem refresh = refreshItem(screen);

        // Choosing refresh swaps a progress view onto the item until the expand finishes.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        AppHost.settle();

        assertNull(refresh.getActionView());
        assertEquals(EPISODES, titles(screen));
        // A later timestamp than the first save shows that refresh wrote the playlist again.
        assertTrue(saved().timestamp > expanded);
    }

    @Test
    public void unreachableFeedEndsInErrorAndLeavesTheScreenUsable() throws Exception {
        feedDown();
        Podcast26043 screen = launch().get();

        // The failed fetch leaves the manager in ERROR_EXPANDING, with no spinner on refresh and
        // no rows.
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        MenuItem refresh = refreshItem(screen);
        assertNull(refresh.getActionView());
        assertEquals(0, titles(screen).size());

        // Once the feed is back, the same refresh item recovers, so the error did not leave the
        // screen stuck.
        AppHost.startFeed();
        screen.onOptionsItemSelected(refresh);
        AppHost.settle();
        assertEquals(EPISODES, titles(screen));
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        AppHost.startFeed();
        Podcast26043 screen = launch().get();

        row(screen, 1).performClick();
        AppHost.settle();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26043_Episode.class.getName(), started.getComponent().getClassName());
        // The tapped row's position travels in the intent, defaulting to -1 when it is missing.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        // The playlist is expected in the manager's current playlist rather than in the intent.
        assertEquals(screen.playlist, Podcast26043_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void longPressingARowOpensItsMenu() throws Exception {
        AppHost.startFeed();
        Podcast26043 screen = launch().get();

        // performLongClick returns true only when the long press was handled.
        assertTrue(row(screen, 2).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Row 2 holds the oldest episode, so the menu is titled with it.
        assertEquals("Episode 1: A", shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        int stream = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem entry = (MenuItem) entries.getItem(i);
            // Each entry's item id is the row's position, 2 here, rather than an id of its own;
            // the Stream entry is found by its title.
            assertEquals(2, entry.getItemId());
            if (entry.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_stream))) {
                stream = i;
            }
        }
        assertNotEquals(-1, stream);

        shadowOf(menu).clickOnItem(stream);
        AppHost.settle();
        // Stream reached onContextItemSelected with the row's index and played that track.
        assertEquals(2, screen.playlist.getCurrentIndex());
    }

    @Test
    public void tracksWithoutAFeedAreBuiltDirectly() {
        // LocalTracks is launched with a plain intent; its tracks come from the overridden
        // resource arrays, not from a feed.
        ActivityController<LocalTracks> controller = AppHost.launch(LocalTracks.class, new Intent());
        screens.add(controller);
        LocalTracks screen = controller.get();

        assertEquals(Arrays.asList("Chime", "Bell"), titles(screen));
        assertEquals(AudioItem.TrackType.ASSET, screen.playlist.getItem(0).type);
        // UNKNOWN shows that the playlist manager was never involved.
        assertEquals(PlaylistManagerStatus.UNKNOWN, status());
    }

    @Test
    public void rssDatesAndDurations() {
        // RFC 822 dates with a weekday and GMT parse to epoch milliseconds.
        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // A leading space and a numeric offset are accepted: 06:00 at +0200 is 04:00 GMT, the same
        // instant as above.
        assertEquals(1055217600000L, DateParser.parse(" 10 Jun 2003 06:00:00 +0200").getTime());
        // Seconds may be left out, and EST is five hours behind, so 09:00 EST is 14:00 UTC.
        assertEquals(1736172000000L, DateParser.parse("6 Jan 2025 09:00 EST").getTime());
        Calendar year = Calendar.getInstance();
        // A bare year parses to the start of that year, January 2003.
        year.setTime(DateParser.parse("2003"));
        assertEquals(2003, year.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, year.get(Calendar.MONTH));
        // Free text and ISO-style dates give null instead of a date.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2003-06-10"));

        // Durations are plain seconds or colon-separated, so 02:05 is 2*60+5=125 and 1:02:03 is
        // 3600+120+3=3723; text that is not a number gives 0.
        assertEquals(95, Playlist.parseDuration("95"));
        assertEquals(125, Playlist.parseDuration("02:05"));
        assertEquals(3723, Playlist.parseDuration("1:02:03"));
        assertEquals(0, Playlist.parseDuration("long"));
    }

    @Test
    public void aSavedPlaylistIsFreshFor24Hours() throws Exception {
        final List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Everything up to the last dot is stripped, so the recorded action is just
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, followed by its status extra.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(
                        "cloud.torviria.muhammadayyub.PlaylistManager.extra.STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter(
                "cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(
                "cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // The default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        try {
            // The three ages run in order: 23 hours is fresh, 25 hours is stale, and minus one
            // hour puts the timestamp in the future, which also counts as stale.
            for (long age : new long[]{23 * HOUR, 25 * HOUR, -HOUR}) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.path = "Podcast26043/podcast_playlist_0";
                expander.items = tracks("Chime");
                expander.timestamp = System.currentTimeMillis() - age;
                // Each pass overwrites the same file before the LOAD is sent.
                new Playlist.Loader(expander.build()).save(context, FILE);

                Intent load = new Intent(
                        "cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.LOAD",
                        null, context, Podcast26043_PlaylistManager.class);
                load.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME", FILE);
                load.putExtra(
                        "cloud.torviria.muhammadayyub.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * HOUR);
                context.startService(load);
                AppHost.settle();
            }
        } finally {
            // Unregistering in finally stops the receiver from outliving this test even when a
            // load throws.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED STALE"), heard);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("A", "B", "C");
        // A new playlist has no current track, so the first next lands on 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

        // OFF: stops at either end and stays
        playlist.setCurrentIndex(2);
        // Running off the end returns -1 and leaves the index on the last track.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // From track 0, next moves forward normally, to 1.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));

        // ALL_TRACKS: wraps both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // From the last track, next wraps to 0, previous then wraps back to 2, and another
        // previous steps down to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());

        // ONE_TRACK: the track repeats at its end; the user still moves on, wrapping
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, the end of track 1 replays track 1, but manual next goes on to 2, then
        // wraps to 0, and previous wraps from 0 to 2.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());

        // SHUFFLE: always another track
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three tracks, twenty draws check that shuffle never repeats the current index and
        // never leaves the valid range.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            int next = playlist.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, next);
            assertTrue(playlist.isValidIndex(next));
        }
    }

    /** The list screen with track arrays that hold no feed: two assets. */
    public static class LocalTracks extends Podcast26043 {
        /**
         * The wrapper is built once and cached, so every call returns the same Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base's assets, metrics and configuration, so every lookup
                // other than the four track arrays behaves as the app's own.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                        base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        if (id == R.array.Podcast26043_track_files) {
                            return new String[]{"chime.mp3", "bell.mp3"};
                        } else if (id == R.array.Podcast26043_track_titles) {
                            return new String[]{"Chime", "Bell"};
                        } else if (id == R.array.Podcast26043_track_descriptions) {
                            return new String[]{"", ""};
                        } else if (id == R.array.Podcast26043_track_types) {
                            return new String[]{"ASSET", "ASSET"};
                        }
                        // Any other array id falls through to the real resources.
                        return super.getStringArray(id);
                    }
                };
            }
            return resources;
        }
    }

    private ActivityController<Podcast26043> launch() {
        // A launcher intent starts the list the way the home screen would; the controller is
        // recorded for tearDown.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Podcast26043> screen = AppHost.launch(Podcast26043.class, launcher);
        screens.add(screen);
        return screen;
    }

    /** Points the feed's host at a closed port, so fetching the feed fails at once. */
    private static void feedDown() throws Exception {
        AppHost.stopFeed();
        int port;
        // Port 0 asks for a free ephemeral port; closing the socket at the end of the block leaves
        // nothing listening there when the proxy properties point to it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private PlaylistManagerStatus status() {
        // getStatus takes a ContextWrapper, and the test application is one.
        return Podcast26043_PlaylistManager.getStatus((android.content.ContextWrapper) context);
    }

    private Playlist.Loader saved() throws Exception {
        // A new loader is read from disk on each call, so it shows the latest save.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, FILE);
        return loader;
    }

    /** Makes the saved playlist older by age. */
    private void age(long age) throws Exception {
        Playlist playlist = new Playlist(saved(), context);
        // Subtracting the age moves the save back; 25 * HOUR takes 90,000,000 ms off the
        // timestamp.
        playlist.timestamp -= age;
        new Playlist.Loader(playlist).save(context, FILE);
    }

    private static MenuItem refreshItem(Podcast26043 screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The refresh item is taken from the toolbar's menu, where its action view is then
        // checked.
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    /** The shown rows, laid out as a frame would. */
    private static RecyclerView list(Podcast26043 screen) {
        // Running queued main-looper work for 100 ms lets updates posted by the load reach the
        // RecyclerView before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen.findViewById(R.id.recycler);
    }

    private static View row(Podcast26043 screen, int index) {
        // Child index is the on-screen position, which matches the list position only while the
        // list is not scrolled.
        return list(screen).getChildAt(index);
    }

    private static List<String> titles(Podcast26043 screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        // Only rows that were laid out are counted, so an empty playlist gives an empty list, as
        // in the unreachable-feed test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.playlist_row_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static List<AudioItem> tracks(String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            AudioItem.Builder builder = new AudioItem.Builder();
            // The file is the lower-cased title plus .mp3, so Chime becomes chime.mp3, matching
            // LocalTracks' arrays.
            builder.file = title.toLowerCase() + ".mp3";
            builder.title = title;
            builder.type = AudioItem.TrackType.ASSET;
            items.add(builder.build());
        }
        return items;
    }

    private Playlist playlist(String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The expander is given only a path and items; the playlist it builds is never saved.
        expander.path = "test";
        expander.items = tracks(titles);
        return expander.build();
    }
}
