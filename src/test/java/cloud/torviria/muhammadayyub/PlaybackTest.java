package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through AudioService, driven from the two screens as a user drives them. The
 * feed stub serves three episodes; every media source lasts 60 s (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Podcast26043 list;
    private AudioService service;
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        AppHost.startFeed();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        list = launch(Podcast26043.class, new Intent(Intent.ACTION_MAIN));
        service = AppHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Stopped screens unregister from the LocalBroadcastManager, which outlives a test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        AppHost.stopFeed();
    }

    /** Stream from a row's context menu plays the episode and feeds the player bar. */
    @Test
    public void contextMenuPlaysAnEpisodeAndTheBarFollows() throws Exception {
        choose(row(1), "Stream");
        assertPlays(1, item(1).uri);
        assertEquals(item(1).title, text(list, R.id.track_title));
        pass(2500);
        assertElapsed(list, 2000);

        // Back from the episode screen while it plays, the bar still follows the player.
        openEpisode(1);
        screens.get(0).pause().stop();
        pass(1000);
        screens.get(0).restart().start().resume();
        AppHost.settle();
        pass(1000);
        assertElapsed(list, 4000);

        click(list, R.id.stop);
        View time = list.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        pass(500);
        assertNotEquals(shown, time.getVisibility());

        // A downloaded episode plays from its cache file.
        File file = new File(cache().getFilePath(item(2).uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache().setRetained(item(2).uri, true);
        choose(row(2), "Play");
        assertPlays(2, file.getPath());
        assertTrue(service.isLocalPlayback());
    }

    /** The bar's buttons act on the service; next and previous follow the playlist. */
    @Test
    public void barButtonsActOnTheService() {
        choose(row(0), "Stream");
        click(list, R.id.stop);
        click(list, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals("", status(1));
        click(list, R.id.play);
        assertPlays(1, item(1).uri);
        click(list, R.id.pause);
        assertTrue(service.isPaused());
        click(list, R.id.play);
        assertTrue(service.isPlaying());
        click(list, R.id.next);
        assertPlays(2, item(2).uri);
        click(list, R.id.prev);
        assertPlays(1, item(1).uri);
        // The rows show each episode's playback; a stopped one can be streamed again.
        assertEquals("Streaming Stopped", status(1) + " " + status(2));
        choose(row(1), "Pause");
        assertTrue(service.isPaused());
        choose(row(1), "Stop");
        assertTrue(service.isStopped());
        assertEquals("Stopped", status(1));
        choose(row(1), "Stream");
        assertPlays(1, item(1).uri);
    }

    /** Repeat from the options menu reaches the service, is stored and is honoured. */
    @Test
    public void repeatModesFromTheOptionsMenu() {
        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", list.getSharedPreferences(
                "cloud.torviria.muhammadayyub.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", ""));
        choose(row(2), "Stream");
        pass(61000);
        assertPlays(0, item(0).uri);

        // Coming back to the screen reloads the playlist; the mode stays.
        screens.get(0).pause().stop().restart().start().resume();
        AppHost.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    /** Go to current track shows only while this playlist plays, and opens that episode. */
    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
        choose(row(2), "Stream");
        assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());

        menu(list, R.id.goto_current_track);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26043_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
    }

    /** The episode screen's play, pause, seek bar, rewind and stop. */
    @Test
    public void episodeScreenControls() {
        Activity episode = openEpisode(0);
        click(episode, R.id.play);
        assertPlays(0, item(0).uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        pass(2500);
        assertElapsed(episode, 2000);

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        seekBar.setProgress(20000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        AppHost.settle();
        assertEquals(20000, service.getCurrentPosition());
        assertEquals(20000, cache().getProgress(item(0).uri));

        click(episode, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
        menu(episode, R.id.rewind);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        click(episode, R.id.play);
        assertEquals("Streaming", text(episode, R.id.status_text));
        choose(episode.findViewById(R.id.pause), "Stop");
        assertTrue(service.isStopped());
        assertEquals("", text(episode, R.id.status_text));
    }

    /**
     * The position reached is saved in the cache file when the app is left, and comes back
     * as SEEK_TO and on the episode's seek bar.
     */
    @Test
    public void positionIsStoredAndHandedBack() throws Exception {
        choose(row(0), "Stream");
        pass(5000);
        click(list, R.id.stop);
        int stored = cache().getProgress(item(0).uri);
        assertNear(5000, stored);
        screens.get(0).pause().stop();
        AppHost.settle();
        assertEquals(stored, CacheTest.read("audio_cache.dat").getProgress(item(0).uri));
        screens.get(0).restart().start().resume();
        AppHost.settle();

        choose(row(0), "Stream");
        assertNear(stored, service.getCurrentPosition());
        click(list, R.id.pause);
        Activity episode = openEpisode(0);
        assertEquals(service.getCurrentPosition(),
                ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:05", text(episode, R.id.time_current));

        // An episode downloaded on its own screen while another is at 0:05 keeps its own position.
        openEpisode(1);
        cache().download(item(1).uri, false);
        AppHost.settle();
        assertEquals(-1, cache().getProgress(item(1).uri));
    }

    /**
     * A play intent for a playlist the service does not hold loads it, or with none saved
     * waits for the feed's expansion, then plays. A queued episode keeps its status while it plays.
     */
    @Test
    public void playIntentLoadsTheMissingPlaylist() throws Exception {
        cache().setStatus(item(2).uri, CacheItem.CacheState.QUEUED);
        Playlist playlist = service.getPlaylist();
        service.setPlaylist(null);
        Podcast26043.buildPendingPlayIntent(list, playlist, 2, "Tone", RequestCodes.next()).send();
        AppHost.settle();
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertPlays(2, item(2).uri);
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(CacheItem.CacheState.QUEUED, cache().getStatus(item(2).uri));

        // With no saved playlist, the play waits for the feed to be expanded again.
        click(list, R.id.stop);
        assertTrue(list.deleteFile("Podcast26043_playlist.json"));
        service.setPlaylist(null);
        Podcast26043.buildPendingPlayIntent(list, playlist, 1, "Tone", RequestCodes.next()).send();
        AppHost.settle();
        assertPlays(1, item(1).uri);
    }

    /** The state moves Preparing, Playing, Paused, Playing, Stopped; the playlist keeps step. */
    @Test
    public void stateChangesKeepThePlaylistInStep() {
        StringBuilder states = new StringBuilder();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.append(intent.getStringExtra("cloud.torviria.muhammadayyub.extra.STATE"))
                        .append(service.getPlaylist().playbackState == service.playbackState)
                        .append(' ');
            }
        };
        IntentFilter filter = new IntentFilter("cloud.torviria.muhammadayyub.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(list).registerReceiver(receiver, filter);
        choose(row(1), "Stream");
        click(list, R.id.pause);
        click(list, R.id.play);
        click(list, R.id.stop);
        LocalBroadcastManager.getInstance(list).unregisterReceiver(receiver);
        assertEquals("Preparingtrue Playingtrue Pausedtrue Playingtrue Stoppedtrue ",
                states.toString());
        assertEquals(1, service.trackIndex);
        assertEquals(item(1).uri, service.getCurrentItem().uri);
    }

    /** At the end of a track: OFF stops after the last, ONE_TRACK repeats, ALL wraps, SHUFFLE jumps. */
    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        choose(row(2), "Stream");
        pass(61000);
        assertTrue(service.isStopped());
        assertEquals(2, service.trackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        choose(row(1), "Stream");
        pass(61000);
        assertPlays(1, item(1).uri);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        choose(row(2), "Stream");
        pass(61000);
        assertPlays(0, item(0).uri);

        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        pass(61000);
        assertTrue(service.isPlaying());
        assertNotEquals(0, service.trackIndex);
    }

    @Test
    public void formatTime() {
        assertEquals("0:00", ProgressFormatter.formatTime(0));
        assertEquals("0:59", ProgressFormatter.formatTime(59999));
        assertEquals("1:05", ProgressFormatter.formatTime(65000));
        assertEquals("59:59", ProgressFormatter.formatTime(3599000));
        assertEquals("1:02:05", ProgressFormatter.formatTime(3725000));
        assertEquals("2:05", ProgressFormatter.formatDuration(125));
    }

    private AudioItem item(int index) {
        return service.getPlaylist().getItem(index);
    }

    private AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private View row(int index) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The cache status the row shows. */
    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.playlist_row_status)).getText().toString();
    }

    /** Taps an episode row, as a user opens the episode screen. */
    private Activity openEpisode(int index) {
        row(index).performClick();
        return launch(Podcast26043_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = AppHost.launch(screen, intent);
        screens.add(controller);
        return controller.get();
    }

    /** Long-presses the view and picks the context menu entry with this title. */
    private static void choose(View view, String title) {
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                AppHost.settle();
                return;
            }
        }
        fail("no " + title + " in the context menu");
    }

    private static void menu(Activity activity, int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        AppHost.settle();
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        AppHost.settle();
    }

    private static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        AppHost.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The time text shows the seek bar's position, at least this far in. */
    private static void assertElapsed(Activity screen, int atLeast) {
        int position = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(position + " < " + atLeast, position >= atLeast);
        assertEquals(ProgressFormatter.formatTime(position), text(screen, R.id.time_current));
    }

    /** Positions move on with the clock, which the screens' frames also advance a little. */
    private static void assertNear(int expected, int actual) {
        assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 300);
    }

    private void assertPlays(int index, String source) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.trackIndex);
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(source), media.getDataSource());
    }
}
