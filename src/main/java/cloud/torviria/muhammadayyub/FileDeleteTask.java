package cloud.torviria.muhammadayyub;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports to its callback on the main thread
 * whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            if (path == null || !new File(path).delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onResult(deleted);
    }
}
