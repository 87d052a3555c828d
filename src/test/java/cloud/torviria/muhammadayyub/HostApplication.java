package cloud.torviria.muhammadayyub;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The application Robolectric creates for each test and for the start. Each is a new process, so
 * what lives in static fields for the life of a process starts empty here: the support library's
 * broadcast manager, the cache map registry and the playlist handed between screens.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            clear(LocalBroadcastManager.class, "mInstance");
            clear(AudioCacheService.class, "cacheMaps");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Podcast26043_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
