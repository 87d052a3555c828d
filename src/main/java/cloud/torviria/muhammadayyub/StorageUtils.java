package cloud.torviria.muhammadayyub;

import android.os.Environment;

/**
 * The state of the shared storage that holds the download cache.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
