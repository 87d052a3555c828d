package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.startFeed();
    }

    @After
    public void tearDown() {
        AppHost.stopFeed();
    }

    @Test
    public void playInDownloadModeDownloadsThenPlaysTheFile() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast26043_Episode episode = openEpisode(2);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String uri = "http://muhammadayyub.torviria.cloud/podcast/episode-1.wav";
        System.out.println("status before " + cache.getStatus(uri) + " dir=" + cache.getCacheDirectory());
        episode.findViewById(R.id.play).performClick();
        System.out.println("status after click " + cache.getStatus(uri) + " text=" + text(episode));
        AppHost.settle();
        System.out.println("status after settle " + cache.getStatus(uri) + " text=" + text(episode)
                + " file=" + cache.getFilePath(uri) + " exists=" + new File(cache.getFilePath(uri)).exists()
                + " len=" + new File(cache.getFilePath(uri)).length());
        System.out.println("longclick " + episode.findViewById(R.id.play).performLongClick());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        System.setProperty("http.proxyPort", "1");
        String uri2 = "http://muhammadayyub.torviria.cloud/podcast/episode-2.wav";
        cache.download(uri2, true);
        AppHost.settle();
        System.out.println("err " + cache.getStatus(uri2) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        episode.findViewById(R.id.play).performClick();
        AppHost.settle();
        AudioService audio = AppHost.service(AudioService.class);
        System.out.println("audio " + audio.getPlaybackState() + " text=" + text(episode) + " local=" + audio.isLocalPlayback());
    }

    private static String text(Podcast26043_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private Podcast26043_Episode openEpisode(int index) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Podcast26043 list = AppHost.launch(Podcast26043.class, launcher).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.getChildAt(index).performClick();
        AppHost.settle();
        Intent open = shadowOf(list).getNextStartedActivity();
        return AppHost.launch(Podcast26043_Episode.class, open).get();
    }
}
