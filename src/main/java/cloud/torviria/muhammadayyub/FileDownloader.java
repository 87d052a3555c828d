package cloud.torviria.muhammadayyub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP, one request at a time, into TO_PATH + ".part" and moves the
 * complete file to TO_PATH. Each step is reported as a local broadcast that carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when the size is
 * unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). The CANCEL action is handled as
 * it arrives: it stops the running download of its FROM_URI, or drops a queued one, and the
 * partial file is deleted.
 */
public class FileDownloader extends IntentService {

    private final Set<String> queuedUris = new HashSet<>();
    private final Set<String> cancelledUris = new HashSet<>();
    private String runningUri;
    private HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
            if ("cloud.torviria.muhammadayyub.FileDownloader.action.CANCEL".equals(intent.getAction()))
                cancel(uri);
            else if (uri != null) {
                synchronized (this) {
                    queuedUris.add(uri);
                }
            }
        }
        // A CANCEL is queued as well, so the service stops itself only after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the main thread. A CANCEL for a uri that is neither running nor queued has nothing
     * to stop and gets no reply.
     */
    private void cancel(String uri) {
        HttpURLConnection running = null;
        synchronized (this) {
            if (uri == null)
                return;
            if (uri.equals(runningUri)) {
                cancelledUris.add(uri);
                running = connection;
            } else if (queuedUris.contains(uri))
                cancelledUris.add(uri);
        }
        // Closing the connection ends a read that is waiting for data.
        if (running != null)
            running.disconnect();
    }

    private synchronized boolean isCancelled(String uri) {
        return cancelledUris.contains(uri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null ||
                "cloud.torviria.muhammadayyub.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
        String toPath = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.TO_PATH");
        if (fromUri == null || toPath == null)
            return;
        synchronized (this) {
            queuedUris.remove(fromUri);
            if (cancelledUris.remove(fromUri)) {
                reply("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            runningUri = fromUri;
        }
        try {
            download(intent, fromUri, toPath);
        } finally {
            synchronized (this) {
                runningUri = null;
                connection = null;
                cancelledUris.remove(fromUri);
            }
        }
    }

    private void download(Intent intent, String fromUri, String toPath) {
        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        boolean overwrite = intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.OVERWRITE", false);
        // Without OVERWRITE, a complete file already at TO_PATH is taken as the download.
        if (!overwrite && target.exists()) {
            reply("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        reply("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADING", intent);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            synchronized (this) {
                connection = conn;
            }
            String accept = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                conn.setRequestProperty("Accept", accept);
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                String message = conn.getResponseMessage();
                fail(intent, getString(R.string.cache_error_http, code, message != null ? message : ""));
                return;
            }
            String contentType = conn.getContentType();
            if (isUnacceptable(intent, contentType)) {
                fail(intent, getString(R.string.cache_error_mime_type, contentType));
                return;
            }
            long total = Math.max(conn.getContentLengthLong(), 0);
            long bytes = 0;
            long lastReport = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // The first chunk, then at most four PROGRESS broadcasts a second, and always
                    // one at the end.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 250 || bytes == total) {
                        lastReport = now;
                        progress(intent, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(fromUri)) {
                temp.delete();
                reply("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            if (bytes != total)
                progress(intent, bytes, total);
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                fail(intent, getString(R.string.cache_error_move, toPath));
                return;
            }
            reply("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException exc) {
            temp.delete();
            if (isCancelled(fromUri))
                reply("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED", intent);
            else
                fail(intent, exc.getMessage() != null ? exc.getMessage() : exc.toString());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Compares the media type alone: "text/html; charset=utf-8" matches "text/html".
     */
    private static boolean isUnacceptable(Intent intent, String contentType) {
        ArrayList<String> refused = intent.getStringArrayListExtra(
                "cloud.torviria.muhammadayyub.extra.UNACCEPTABLE_MIME_TYPES");
        if (refused == null || contentType == null)
            return false;
        String type = contentType;
        int end = type.indexOf(';');
        if (end >= 0)
            type = type.substring(0, end);
        type = type.trim().toLowerCase(Locale.ROOT);
        for (String refusedType : refused) {
            if (type.equals(refusedType.toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    private void progress(Intent request, long bytes, long total) {
        Intent intent = replyIntent("cloud.torviria.muhammadayyub.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void fail(Intent request, String message) {
        Intent intent = replyIntent("cloud.torviria.muhammadayyub.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reply(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent(action, request));
    }

    /**
     * The reply carries every extra of the request: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT, TIMESTAMP and the rest. The cache file services reply the same
     * way.
     */
    static Intent replyIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }
}
