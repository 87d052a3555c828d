package cloud.torviria.muhammadayyub;

import android.app.ActivityThread;
import android.app.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per uri, at most capacity of them. The least
 * recently used item goes first when the map is full; if it was downloaded, its file is deleted
 * and the deletion reported to deleteListener. Every method is synchronized, since the loader,
 * the saver and the screens' background tasks use a map from other threads.
 */
public class AudioCacheMap {

    /**
     * Holds nothing: with a capacity of 0, whatever is put in is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheControl.StatusListener statusListener;
    public MapDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;
    private String cacheDirectory;

    public AudioCacheMap(final int capacity, MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    public interface MapDeleteListener {
        void onDelete(String key, String path, boolean successful);
    }

    /**
     * The app's external files directory (its private files directory when there is none) plus
     * "/audio_cache". It is found through the running application, since the map is built
     * before its service has a context.
     */
    public synchronized String getCacheDirectory() {
        if (cacheDirectory == null) {
            Application application = ActivityThread.currentApplication();
            File base = null;
            if (application != null) {
                base = application.getExternalFilesDir(null);
                if (base == null)
                    base = application.getFilesDir();
            }
            cacheDirectory = base != null ? new File(base, "audio_cache").getAbsolutePath() : "";
        }
        return cacheDirectory;
    }

    public synchronized boolean isCached(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * True when the item carries the downloaded mark; whether the file still exists is for the
     * caller to check.
     */
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or CacheItem.empty() for a uri the map does not hold.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * Milliseconds, or -1 when no position is known for the uri.
     */
    public synchronized int getProgress(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.progress : -1;
    }

    /**
     * The file name inside the cache directory: the item's own, or the one a new item would get.
     * A name without '/' is already a local name and comes back as it is, so getFilePath works
     * both for a uri and for an item's fileName.
     */
    public synchronized String getLocalName(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.fileName : localNameFor(uri);
    }

    public String getFilePath(String uri) {
        return getCacheDirectory() + "/" + getLocalName(uri);
    }

    /**
     * The item's temp path once set; otherwise the file path plus ".part", where FileDownloader
     * writes a download before moving it to the file path.
     */
    public synchronized String getTempPath(String uri) {
        CacheItem item = find(uri);
        if (item != null && item.tempPath.length() > 0)
            return item.tempPath;
        return getFilePath(uri) + ".part";
    }

    public synchronized void setTempPath(String uri, String path) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.tempPath = path != null ? path : "";
    }

    /**
     * Sets the downloaded mark, adding the item if needed.
     */
    public synchronized void setRetained(String uri, boolean retained) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.downloaded = retained;
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.progress = progress;
    }

    /**
     * Adds the item if needed; statusListener hears of the change only when the status differs
     * from the one the item had.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            changed = changeStatus(obtain(uri), status);
        }
        notifyStatus(uri, status, changed);
    }

    public void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null)
                item.progress = progress;
            changed = changeStatus(item, status);
        }
        notifyStatus(uri, status, changed);
    }

    /**
     * Copies every item of other into this map. Where both hold a uri, other's item wins: it
     * is the newer record of that uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(),
                        new CacheItem(entry.getValue())));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Writes every item, least recently used first, so that read restores the same order.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the items that write wrote. No download outlives the process that ran it, so a
     * DOWNLOADING item reads back as QUEUED, which the list screen starts again when online.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException exc) {
                throw new IOException(exc.getMessage());
            }
            if (item.status == CacheItem.CacheState.DOWNLOADING)
                item.status = CacheItem.CacheState.QUEUED;
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

    private static boolean changeStatus(CacheItem item, CacheItem.CacheState status) {
        if (item == null || item.status == status)
            return false;
        item.status = status;
        return true;
    }

    /**
     * Called outside the lock, since the listener sends broadcasts.
     */
    private void notifyStatus(String uri, CacheItem.CacheState status, boolean changed) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uri, status);
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    /**
     * The item for the uri, added when missing; null for a null or empty uri.
     */
    private CacheItem obtain(String uri) {
        if (uri == null || uri.length() == 0)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = localNameFor(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Deletes the file of an evicted downloaded item and reports it.
     */
    private void evicted(String uri, CacheItem item) {
        if (item.downloaded) {
            String path = getCacheDirectory() + "/" + item.fileName;
            boolean deleted = new File(path).delete();
            MapDeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDelete(uri, path, deleted);
        }
    }

    /**
     * A hash of the uri (so different uris never share a file) plus its last path segment:
     * "http://host/a/episode-1.wav" gives e.g. "1f2e3d4c_episode-1.wav".
     */
    private static String localNameFor(String uri) {
        if (uri == null)
            return "";
        if (uri.indexOf('/') < 0)
            return uri;
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String hash = Integer.toHexString(uri.hashCode());
        return last.length() > 0 ? hash + "_" + last : hash;
    }
}
