/*
 * Drives downloading end to end: screens, AudioCacheService, FileDownloader and AudioCacheMap run
 * under Robolectric, with AppHost standing in for the system and a feed stub reached through the
 * JVM HTTP proxy. Each test triggers work, such as a tap, a menu entry, a started intent or a
 * direct map call, and then calls AppHost.settle() so that services, loopers and AsyncTasks finish
 * before the asserts. Several tests redirect the proxy port to a slow local server or to a dead
 * port, which changes how every download from SITE behaves.
 */
package cloud.torviria.muhammadayyub;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh Robolectric application, so AppHost.init forgets the previous test's
 * services.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The prefix of every extra key; EXTRA + "FROM_URI" gives
     * "cloud.torviria.muhammadayyub.extra.FROM_URI".
     */
    private static final String EXTRA = "cloud.torviria.muhammadayyub.extra.";
    /**
     * Requests to this host go to whatever server http.proxyPort names at the time, not to the
     * real site.
     */
    private static final String SITE = "http://muhammadayyub.torviria.cloud/podcast/";
    /** Rows list the feed newest first: row 0 is episode 3, row 2 episode 1. */
    private static final String EP1 = SITE + "episode-1.wav";
    /**
     * Used by the map-level tests as a second key; no screen test opens it.
     */
    private static final String EP2 = SITE + "episode-2.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast any receiver from listen() hears, in arrival order and across all registered
     * actions.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Set by openList; later steps read its playlist and find its RecyclerView through it.
     */
    private Podcast26043 list;
    /**
     * Only set by slowEpisodes; tearDown stops it so its port and handler thread do not outlive
     * the test.
     */
    private HttpServer slow;

    @Before
    public void setUp() throws Exception {
        // Mounted storage makes StorageUtils.isStorageMounted() true for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the HTTP proxy at the feed stub; a test may then move the port elsewhere.
        AppHost.startFeed();
    }

    @After
    public void tearDown() {
        // Also clears the proxy properties, so a port changed by a test does not leak into the
        // next one.
        AppHost.stopFeed();
        if (slow != null) {
            // A delay of 0 closes the server at once, even if a slow response is still being
            // written.
            slow.stop(0);
        }
    }

    @Test
    public void playInDownloadModeDownloadsThenPlaysTheFile() {
        // With DOWNLOAD as the play mode, the first tap on play downloads the episode instead of
        // streaming it.
        downloadMode();
        // Row 2 is episode 1 (EP1).
        Podcast26043_Episode episode = openEpisode(2);
        List<String> labels = new ArrayList<>();
        List<String> progress = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Progress entries pair the screen's status text with the notification's progress
                // maximum read at that moment.
                if (intent.getAction().endsWith("PROGRESS")) {
                    Notification note = shadowOf((NotificationManager) c.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    progress.add(statusText(episode) + " / "
                            + note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else if (EP1.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    labels.add(statusText(episode));
                }
            }
        }, "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS");

        // First tap: the download runs to completion inside the settle() that follows.
        episode.findViewById(R.id.play).performClick();
        AppHost.settle();

        // Each label is read when its status broadcast arrives, so this is the screen's sequence
        // in order.
        assertEquals(Arrays.asList("Queued", "Downloading", "Downloaded"), labels);
        // The last progress broadcast shows the full size: 8044 bytes is formatted as "8.0 kB",
        // and 8044 is the notification's maximum.
        assertEquals("Downloading 8.0 kB of 8.0 kB / 8044", progress.get(progress.size() - 1));
        File file = new File(cache().getFilePath(EP1));
        assertEquals(8044, file.length());
        assertTrue(file.getParent().endsWith("/audio_cache"));

        // Second tap: now that the file is downloaded, play starts local playback of the cached
        // file.
        episode.findViewById(R.id.play).performClick();
        AppHost.settle();
        AudioService audio = AppHost.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isLocalPlayback());
    }

    @Test
    public void cancelDownloadFromTheMenuStopsIt() throws Exception {
        downloadMode();
        Podcast26043_Episode episode = openEpisode(2);
        // Set up after opening the screen, so only the download goes to the slow server.
        slowEpisodes();

        episode.findViewById(R.id.play).performClick();
        // The menu entry is picked before settle(), while the download is still running.
        menuEntry(episode.findViewById(R.id.play), R.string.audio_context_menu_cancel_download);
        AppHost.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(EP1));
        assertEquals("Download cancelled", statusText(episode));
        // Neither the finished file nor its ".part" file may be left behind.
        assertFalse(new File(cache().getFilePath(EP1)).exists());
        assertFalse(new File(cache().getFilePath(EP1) + ".part").exists());
    }

    @Test
    public void deleteFromTheListRemovesTheFile() {
        openList();
        // Not in download mode, so this is a direct request for the file through the cache
        // service.
        cache().download(EP1, false);
        AppHost.settle();
        File file = new File(cache().getFilePath(EP1));
        assertTrue(file.exists());
        // A second request finds the file on disk and leaves the service out of the foreground.
        assertTrue(cache().download(EP1, false));
        AppHost.settle();
        // Asserts the service left the foreground once the request found the file already on disk.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Row 2 is episode 1, the file just downloaded.
        menuEntry(row(2), R.string.audio_context_menu_delete);
        AppHost.settle();

        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(EP1));
        // After deletion the entry stays known but reads READY, no longer DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(EP1));
        assertEquals(context.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadEndsInErrorWithItsMessage() throws Exception {
        downloadMode();
        Podcast26043_Episode episode = openEpisode(2);
        // Binds a free loopback port and closes it again when the block ends, so the proxy port
        // has no listener and the download's connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }

        episode.findViewById(R.id.play).performClick();
        AppHost.settle();

        // The exception message reaches the status label (prefixed "Error: ") and a toast.
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(EP1));
        assertEquals("Error: Connection refused", statusText(episode));
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheFileIsLoadedMergedAndSaved() throws Exception {
        // Capacity 8 with no eviction callback is enough for these two keys.
        AudioCacheMap previous = new AudioCacheMap(8, null);
        previous.setRetained(EP1, true);
        previous.setProgressWithStatus(EP1, 30000, CacheItem.CacheState.DOWNLOADED);
        File file = new File(previous.getFilePath(EP1));
        file.getParentFile().mkdirs();
        // An empty file at EP1's path, so the loaded DOWNLOADED entry has its file on disk.
        new FileOutputStream(file).close();
        write(previous, "audio_cache.dat");
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setProgressWithStatus(EP2, 12000, CacheItem.CacheState.STOPPED);
        // A second cache file under the screen's own name, which is expected to be merged in and
        // removed.
        write(older, "Podcast26043_cache.dat");

        // Pausing and stopping the screen is what the test relies on to make the cache save its
        // merged state.
        openList().pause().stop();
        AppHost.settle();

        assertTrue(cache().isDownloaded(EP1));
        assertEquals(30000, cache().getProgress(EP1));
        assertEquals(12000, cache().getProgress(EP2));
        // The merged-in file is gone; only audio_cache.dat remains.
        assertFalse(context.getFileStreamPath("Podcast26043_cache.dat").exists());
        AudioCacheMap saved = read("audio_cache.dat");
        assertTrue(saved.isDownloaded(EP1));
        assertEquals(12000, saved.getProgress(EP2));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        downloadMode();
        Podcast26043_Episode episode = openEpisode(2);

        episode.findViewById(R.id.play).performClick();
        // Switched before settle(), so the download finishes while another cache file is current.
        cache().setCurrentFile("other.dat");
        AppHost.settle();

        // The finished download is not shown under other.dat, yet it is on disk in audio_cache.dat
        // and is shown again once that file is current.
        assertFalse(cache().isDownloaded(EP1));
        assertTrue(read("audio_cache.dat").isDownloaded(EP1));
        cache().setCurrentFile("audio_cache.dat");
        assertTrue(cache().isDownloaded(EP1));
    }

    @Test
    public void downloadWithAutoplayIntentPlaysWhenDone() throws Exception {
        openList();
        // OVERWRITE replaces what is on disk already.
        File stale = new File(cache().getFilePath(EP1));
        stale.getParentFile().mkdirs();
        new FileOutputStream(stale).close();
        Intent download = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD", null,
                context, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", EP1);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        download.putExtra(EXTRA + "OVERWRITE", true);
        // A play intent for track 2 ("Episode 1: A"), given a fresh request code so no earlier
        // PendingIntent matches it.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", Podcast26043.buildPendingPlayIntent(
                context, list.playlist, 2, "Episode 1: A", RequestCodes.next()));
        // Goes straight to the service, with no tap: AppHost delivers it during settle().
        context.startService(download);
        AppHost.settle();

        AudioService audio = AppHost.service(AudioService.class);
        assertTrue(cache().isDownloaded(EP1));
        // The empty stale file has been replaced by the full 8044 bytes.
        assertEquals(8044, stale.length());
        assertTrue(audio.isPlaying());
        // The autoplay intent decided the track: index 2, as built above.
        assertEquals(2, audio.trackIndex);
        assertTrue(audio.isLocalPlayback());
    }

    @Test
    public void evictionDeletesTheFileOfADownloadedItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each evicted key with its ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        map.setRetained(EP1, true);
        File file = new File(map.getFilePath(EP1));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Two entries now: EP1 and EP2.
        map.setStatus(EP2, CacheItem.CacheState.QUEUED);
        // Reading EP1 makes it the most recently used entry, so the next insert evicts EP2, not
        // EP1.
        map.getStatus(EP1);
        map.setStatus(SITE + "a", CacheItem.CacheState.QUEUED);
        assertFalse(map.isCached(EP2));
        // EP2 had no downloaded file, so evicting it does not call the callback.
        assertTrue(deleted.isEmpty());

        // A third key again goes over capacity; this time EP1 is evicted, and its file is deleted
        // with ok true.
        map.setProgress(SITE + "b", 5);
        assertFalse(map.isCached(EP1));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(EP1 + " true"), deleted);
    }

    @Test
    public void mergeKeepsBothAndTheNewerRecordWins() {
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setProgress(EP1, 100);
        older.setRetained(EP2, true);
        AudioCacheMap newer = new AudioCacheMap(8, null);
        // Newer holds EP1 with a higher progress and a different status than older.
        newer.setProgressWithStatus(EP1, 200, CacheItem.CacheState.PAUSED);

        // Merges newer into older; entries only in older, such as EP2, are kept.
        older.mergeFrom(newer);

        assertEquals(200, older.getProgress(EP1));
        assertEquals(CacheItem.CacheState.PAUSED, older.getStatus(EP1));
        assertTrue(older.isDownloaded(EP2));
        // The file name stored for EP2 maps to the same path as EP2's own URI.
        assertEquals(older.getFilePath(EP2), older.getFilePath(older.getItem(EP2).fileName));
    }

    @Test
    public void statusChangesAreHeardOnceAndADownloadDoesNotSurviveAReload() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        List<CacheItem.CacheState> changes = new ArrayList<>();
        map.statusListener = (uri, status) -> changes.add(status);
        // An unknown key reads NONE with progress -1.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(EP1));
        assertEquals(-1, map.getProgress(EP1));

        map.setStatus(EP1, CacheItem.CacheState.QUEUED);
        // A repeated status is not a change: QUEUED is heard once.
        map.setStatus(EP1, CacheItem.CacheState.QUEUED);
        map.setProgressWithStatus(EP1, 700, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING), changes);

        write(map, "test.dat");
        AudioCacheMap loaded = read("test.dat");
        // A download in progress reads back as QUEUED after the reload, while its progress of 700
        // is kept.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(EP1));
        assertEquals(700, loaded.getProgress(EP1));
    }

    @Test
    public void refusedTypesAndHttpErrorsEndInError() {
        openList();
        List<String> messages = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                messages.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, "FileDownloader.broadcast.ERROR");

        // Both requests are made before settle(), and their error messages arrive in request
        // order.
        cache().download(SITE + "page.html", false);
        cache().download(SITE + "missing.wav", false);
        AppHost.settle();

        assertEquals(Arrays.asList("Refused content of type text/html", "HTTP 404 Not Found"), messages);
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(SITE + "page.html"));
        // A refused response leaves no file at the target path.
        assertFalse(new File(cache().getFilePath(SITE + "page.html")).exists());
    }

    @Test
    public void cancelReachesARunningDownloadAndRemovesThePartialFile() throws Exception {
        slowEpisodes();
        // The empty receiver is only there so that listen() records these two actions in heard.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
            }
        }, "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED");
        File target = new File(context.getFilesDir(), "episode.wav");
        File part = new File(target.getPath() + ".part");
        // The downloader is driven directly, with start ids 1 and 2, without going through
        // AppHost.
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        downloader.onStartCommand(new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", EP1).putExtra(EXTRA + "TO_PATH", target.getPath()), 0, 1);
        // Polls every 50 ms for up to 5 seconds until the first slow chunk has reached the ".part"
        // file.
        for (int i = 0; i < 100 && part.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(part.length() > 0);

        // Cancel is matched to the running download by FROM_URI.
        downloader.onStartCommand(new Intent("cloud.torviria.muhammadayyub.FileDownloader.action.CANCEL",
                null, context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", EP1), 0, 2);
        AppHost.settle();

        // Exactly one broadcast, and it is CANCELLED: the download did not also report DOWNLOADED.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).getAction().endsWith("CANCELLED"));
        assertFalse(part.exists());
        assertFalse(target.exists());
    }

    private AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private void downloadMode() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    /** Records the broadcasts of the given actions, then lets receiver act on each. */
    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // Each short action gets the package prefix, so "FileDownloader.broadcast.ERROR" becomes
        // the full action name.
        for (String action : actions) {
            filter.addAction("cloud.torviria.muhammadayyub." + action);
        }
        // Without the DEFAULT category the filter would not match the broadcasts, which add that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The wrapper records first, so heard includes every broadcast even if receiver throws.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
                receiver.onReceive(c, intent);
            }
        }, filter);
    }

    /** Episodes served at 1000 bytes every 200 ms: a download that lasts well over a second. */
    private void slowEpisodes() throws Exception {
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The fixed length of 8044 matches the body written below.
            exchange.sendResponseHeaders(200, 8044);
            try (OutputStream out = exchange.getResponseBody()) {
                // Nine writes (eight of 1000 bytes and one of 44), each followed by a 200 ms
                // pause, about 1.8 s in all.
                for (int sent = 0; sent < 8044; sent += 1000) {
                    out.write(new byte[Math.min(1000, 8044 - sent)]);
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (Exception stopped) {
                // The client hung up.
            }
        });
        slow.start();
        // Moves only the proxy port; the host stays loopback, so SITE requests reach this server.
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
    }

    private ActivityController<Podcast26043> openList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Podcast26043> controller = AppHost.launch(Podcast26043.class, launcher);
        list = controller.get();
        return controller;
    }

    private View row(int index) {
        // Lets 100 ms of main-looper time pass so pending posts run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The child index equals the adapter position only while every row from the top is laid
        // out.
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    private Podcast26043_Episode openEpisode(int index) {
        openList();
        row(index).performClick();
        AppHost.settle();
        // The tap only records the started activity; it is launched here from that intent.
        return AppHost.launch(Podcast26043_Episode.class, shadowOf(list).getNextStartedActivity()).get();
    }

    /** Long-presses the view and picks the entry titled title in the menu that opens. */
    private void menuEntry(View view, int title) {
        assertTrue(view.performLongClick());
        // Robolectric shows a view's context menu as an AlertDialog whose list holds the
        // MenuItems.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        int entry = titles.indexOf(context.getString(title));
        // On failure, the message lists the titles that were offered.
        assertTrue(titles.toString(), entry >= 0);
        shadowOf(menu).clickOnItem(entry);
    }

    private static String statusText(Podcast26043_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private void write(AudioCacheMap map, String name) throws Exception {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * Static so that any test can read back a saved cache file into a fresh map of capacity 8.
     */
    static AudioCacheMap read(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
            map.read(in);
        }
        return map;
    }
}
