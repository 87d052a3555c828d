/*
 * Keeps an in-memory cache map of audio items keyed by URI for one named cache file at a time, and
 * does its disk and network work by starting helper services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read the map, and AudioCacheUpdater marks
 * downloads that belong to another cache file. Each helper answers with local broadcasts. The four
 * inner receivers, registered in onCreate and removed in onDestroy, turn those answers into status
 * changes on the map, updates to the pending-download set and the foreground counter, and
 * AudioCache broadcasts for other listeners. A static registry maps cache file names to maps, so
 * switching back to an earlier file reuses its map. Status changes stamp lastStatusTime and
 * finished saves stamp lastSavedTime. Comparing the two decides whether a save is needed when the
 * last download finishes, on destroy, or on an ONLY_IF_CHANGED request.
 */
package cloud.torviria.muhammadayyub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started service, driven by action intents in onStartCommand, and a bound one,
 * reached through the ServiceBinder returned by onBind. Every public query falls back to an empty
 * value once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Static, so maps registered here outlive a single service instance and stay reachable through
     * getCacheMap. It is created on the first registerCacheMap call and stays null until then,
     * which getCacheMap treats as "no map".
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The name of the cache file that cacheMap belongs to; it stays empty until setCurrentFile
     * runs. It is sent with each download and cancel as AUDIO_CACHE_FILENAME, so downloader
     * replies can be matched against it after a later switch.
     */
    @SuppressWarnings("FieldCanBeLocal") private String currentFileName = "";
    /**
     * A load waiting for a save to end: every saver reply for the name being saved loads it and
     * clears it. loadFile and the non-merge LOADED reply also clear it when they handle the same
     * name.
     */
    private String queuedFileName = "";
    /**
     * Relays the map's own delete results as a DELETED broadcast, or as an ERROR broadcast
     * carrying the file path. It is attached to every map this service makes current.
     */
    @SuppressWarnings("FieldCanBeLocal") private AudioCacheMap
            .MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean successful) {
            // A failed delete is reported under the same key, so listeners can tie the error
            // message to the item.
            if (successful)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path)
                );
        }
    };
    /**
     * An optional second listener, called after each STATUS_CHANGE broadcast. The call is skipped
     * while the field is null.
     */
    @SuppressWarnings("FieldCanBeLocal") private AudioCacheControl.StatusListener statusListener;
    /**
     * Field initializers run in textual order, so mapDeleteListener must stay declared above this
     * line; moved below it, the map would receive null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(
            defaultCacheSize(),
            mapDeleteListener
    );
    /**
     * Installed on each map that becomes current, in onCreate, switchCacheFile and the merge
     * branch of the loader receiver. Any item state change therefore reaches listeners and marks
     * the cache as changed.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheControl.StatusListener itemStatusListener =
            new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            // This stamp is what hasUnsavedChanges compares against lastSavedTime. Without it,
            // status changes would never lead to a save.
            lastStatusTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string and the item as its URI, so a receiver
            // needs no reference to the map.
            intent.putExtra("cloud.torviria.muhammadayyub.extra.STATUS", status.name());
            intent.putExtra("cloud.torviria.muhammadayyub.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };
    /**
     * Each of the four receivers is created and registered once in onCreate, guarded by its null
     * check, and then unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download this instance started, or whose DOWNLOADING reply it saw. The set is
     * null when empty, because each receiver drops it after the last removal. A URI in it makes
     * startDownload return true without starting again.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so every progress update edits the same notification instead
     * of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * How many showForeground calls are still waiting for a finished download. Each finished
     * download that counts takes one off. At zero or below, the value is clamped to 0, the cache
     * is saved if changed, and foreground mode ends.
     */
    private int activeNotifications;
    /**
     * Both this field and lastSavedTime hold System.currentTimeMillis values and start at 0. A
     * fresh instance therefore reports no unsaved changes until some status changes.
     */
    private long lastStatusTime;
    private long lastSavedTime;
    /**
     * Holds the name of the save in progress, or "" when none is. startSaving skips a request for
     * this same name, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Holds the name of the load in progress, so loadFile skips a repeat request. Only CANCELLED,
     * FILE_NOT_FOUND and ERROR replies whose name matches it act on it.
     */
    private String loadingFileName;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The same value goes to every AudioCacheMap this service creates, whether at field
     * initialization, in onCreate or in switchCacheFile, so all of them are built alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * With a live instance, the save starts only when it has unsaved changes. Otherwise a
     * SAVE_CACHE intent with ONLY_IF_CHANGED starts the service, and that instance applies the
     * same test to its own stamps. A freshly created instance has both stamps at 0, and 0 > 0 is
     * false, so it saves nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null)
            service.saveCurrent();
        else {
            // The application context is used so the intent is bound to the application and not to
            // the caller's context.
            Intent intent = new Intent(
                    "cloud.torviria.muhammadayyub.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class
            );
            intent.putExtra("cloud.torviria.muhammadayyub.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name; otherwise
     * the map replaces whatever was registered under it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores a "notfound_" + filename flag in the private "AudioCacheService" preferences, which
     * mergeAndDelete checks to skip names already known to be gone. apply() writes to disk
     * asynchronously, but later reads in this process see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O on. Earlier versions show the
        // notification with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, with no badge, light or vibration, keeps
            // the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure a real map, not the shared EMPTY one, is in place before the status listener
        // is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        // Without this listener, status changes on the initial map would neither broadcast nor
        // mark the cache as changed.
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            // Matches the five downloader replies that FileDownloaderReceiver handles. The default
            // category is added because every reply carries it.
            IntentFilter filter = new IntentFilter("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save recorded, so the first save of any name can go ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load recorded, so the first loadFile of any name starts the
                // loader.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater replies arrive only for downloads whose cache file was not the current one
            // when the downloader replied.
            IntentFilter filter = new IntentFilter("cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save if anything changed since the last confirmed save. It also registers
        // the map under currentFileName.
        saveCurrent();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // from calling back into this finished instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("cloud.torviria.muhammadayyub.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("cloud.torviria.muhammadayyub.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
            // Without a FILENAME extra, the current file is used. If both are empty, startSave
            // gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.ONLY_IF_CHANGED", false);
            // A plain request always saves, while an ONLY_IF_CHANGED request saves only when
            // lastStatusTime > lastSavedTime.
            if (!onlyIfChanged || hasUnsavedChanges())
                startSave(filename);
        } else if (action.equals("cloud.torviria.muhammadayyub.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // loadFile skips an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals("cloud.torviria.muhammadayyub.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD")) {
            // The URI, the overwrite and autoplay flags and the optional PendingIntent are passed
            // straight to startDownload.
            String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("cloud.torviria.muhammadayyub.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
            // Deletion runs only under the conditions checked in deleteCachedFile; otherwise the
            // request is dropped without a reply.
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int getProgress(String uri) {
        return cacheMap != null ? cacheMap.getProgress(uri) : -1;
    }

    /**
     * All three setters are no-ops once cacheMap is null. When the map changes a state,
     * itemStatusListener broadcasts it and stamps lastStatusTime.
     */
    public void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressWithStatus(uri, progress, status);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    /**
     * Same as startDownload, with no overwrite and no PendingIntent to send on finish.
     */
    public boolean download(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or its download was just
     * started. It returns false for a missing map, a null or empty URI, or no connection.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A repeat request for a pending URI neither starts a second download nor adds a second
        // count to activeNotifications.
        if (isDownloadPending(uri))
            return true;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Check whether the file is already downloaded and can be used.
            // Otherwise, check whether we're connected to the internet.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                // The map can mark an item as downloaded after its file was removed from disk. In
                // that case the code falls through and downloads it again.
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // Setting READY also broadcasts STATUS_CHANGE and marks the cache as changed.
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When offline, nothing is queued, no notification is shown, and false is returned.
            if (ConnectivityCheck.isOnline()) {
                // The foreground notification is shown only for a queued download, which ends in a
                // reply that takes it away; startForeground reuses one id, so each call replaces
                // the shown notification.
                Notification downloadNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Adds one to activeNotifications; a terminal downloader or updater reply for this
                // URI takes it off again.
                showForeground(downloadNotification);
                // Queue the item and start the download.
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it. The
                // result of mkdirs is not checked.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String tempPath = cacheMap.getTempPath(uri);
                // The temp path is computed and stored on the item before the downloader starts.
                // TO_PATH below is the final file path, not the temp path.
                cacheMap.setTempPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", uri);
                intent.putExtra("cloud.torviria.muhammadayyub.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("cloud.torviria.muhammadayyub.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now, so FileDownloaderReceiver
                // can tell whether a reply still belongs to the current map after a switch.
                intent.putExtra("cloud.torviria.muhammadayyub.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // The start time travels with the request, as it does for cancel requests.
                intent.putExtra("cloud.torviria.muhammadayyub.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("cloud.torviria.muhammadayyub.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "cloud.torviria.muhammadayyub.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );
                startService(intent);
                // The URI is marked pending only after the downloader has been started, and the
                // mark blocks repeat starts until a terminal reply removes it.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string once there is no map.
     */
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Starts AudioCacheLoader for one name and records it in loadingFileName. The non-merge LOADED
     * reply for the current name then switches to the loaded map.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("cloud.torviria.muhammadayyub.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A queued name that is loaded directly no longer needs to wait for a save to finish.
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    public CacheItem getItem(String uri) {
        // Without a map, CacheItem.empty() is returned instead of null, so callers can read it
        // directly.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        // NONE stands in for "no map"; otherwise the map reports the state of the URI.
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    public boolean isCached(String uri) {
        // Both checks are false without a map. The downloader receiver uses isCached to accept
        // replies for items of the current map.
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public boolean isDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public String getFilePath(String uri) {
        // Both lookups return "" without a map, matching getCacheDirectory.
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    public String getLocalName(String uri) {
        return cacheMap != null ? cacheMap.getLocalName(uri) : "";
    }

    /**
     * filename must not be null. The merge is skipped when the file was earlier marked not found
     * or is the current file. The loader's LOADED reply with MERGE_AND_DELETE finishes the merge in
     * AudioCacheLoaderReceiver.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        MODE_PRIVATE
                );
                // A flag left by markNotFound, after an earlier FILE_NOT_FOUND merge reply or a
                // finished merge, keeps the name from being loaded again.
                if (prefs != null)
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // Merge this file with the current cache and then delete it from the disk.
            if (!markedNotFound && !filename.equals(currentFileName)) {
                // The MERGE_AND_DELETE extra sends the loader's LOADED reply to the merge branch
                // of AudioCacheLoaderReceiver. It also makes a FILE_NOT_FOUND reply set the
                // not-found flag, and keeps an ERROR reply silent.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.muhammadayyub.extra.FILENAME", filename);
                intent.putExtra("cloud.torviria.muhammadayyub.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Delegates to the map when there is one. The downloader receiver sets retained to true on
     * download, and deletion sets it back to false.
     */
    public void setRetained(String uri, boolean retained) {
        if (cacheMap != null)
            cacheMap.setRetained(uri, retained);
    }

    /**
     * filename must not be null, and the same name is a no-op. With no current file, entries
     * collected so far migrate into the new map. Otherwise the old map is saved under its own name
     * and the switch does not merge. Without a map, the switch happens with no save.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // The cache file hasn't changed.
                if (filename.equals(currentFileName))
                    return;
                // For example, currentFileName is "" and setCurrentFile("a") is called. The
                // entries gathered so far merge into a registered map for "a" if there is one;
                // otherwise a fresh map for "a" is made and loaded.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                }
                // Save cache changes to the disk before switching to load a new one.
                registerCacheMap(currentFileName, cacheMap);
                // The old map stays registered under its name, so a later switch back to that name
                // reuses it through getCacheMap instead of loading it from disk. startSaving skips
                // this save if that same name is already being saved.
                startSave(currentFileName);
            }
            // This line is also reached when cacheMap is null, in which case the switch goes ahead
            // without saving.
            switchCacheFile(filename, false);
        }
    }

    /**
     * Works only while online and for an item the map marks as downloaded; otherwise it returns
     * false. It returns true once those checks pass, even when the path is empty. The delete
     * itself finishes later, in the callback.
     */
    public boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && ConnectivityCheck.isOnline()
                && cacheMap.isDownloaded(uri)) {
            final String localPath = cacheMap.getFilePath(uri);
            if (localPath != null && localPath.length() > 0) {
                File file = new File(localPath);
                if (file.exists()) {
                    // The callback gets the task's result. On success, the item is unretained, set
                    // back to READY and reported as DELETED; on failure, an ERROR broadcast with
                    // the path is sent.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setRetained(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, localPath);
                                    } else {
                                        broadcastErrorMessage(
                                                uri,
                                                getString(R.string.unable_to_delete_file,
                                                        localPath
                                                )
                                        );
                                    }
                                }
                            }
                    );
                    deleteTask.execute(localPath);
                } else {
                    // A file already gone from disk is reset at once, with only the STATUS_CHANGE
                    // broadcast and no DELETED broadcast.
                    cacheMap.setRetained(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state change and the release of the
     * foreground count wait for the downloader's CANCELLED reply.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "cloud.torviria.muhammadayyub.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", uri);
                intent.putExtra("cloud.torviria.muhammadayyub.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name is sent along, as in startDownload, so the cancel can be
                // matched to the request.
                intent.putExtra("cloud.torviria.muhammadayyub.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Every download uses the same notification id, so one notification is shown while the counter
     * records how many downloads are waiting on it.
     */
    private void showForeground(Notification notification) {
        activeNotifications++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent when startDownload finds the file already on disk, with the URI and its existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All AudioCache broadcasts carry the default category, and DOWNLOADED reports the URI and the
     * path the downloader wrote to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage, but carries an empty FILE extra and no
     * message or URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners tell this form apart from broadcastError by its ERROR_MESSAGE and FROM_URI extras.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a save or a load of the named cache file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a current-file load switches the map, and after a merge succeeds.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. Adding a URI that is already there changes nothing, so a
     * DOWNLOADING reply after startDownload keeps one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isDownloadPending(String uri) {
        // Null-safe: a missing set or a null URI means not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Both times are milliseconds and start at 0. Example: a status change at 2000 after a save
     * started at 1500 gives 2000 > 1500, so there is something to save.
     */
    private boolean hasUnsavedChanges() {
        // lastSavedTime is the save's start time as echoed by the saver, so changes made during a
        // save still count. For example, a save starts at 1500, a change comes at 1700, and SAVED
        // arrives at 1900: 1700 > 1500, so the cache is still unsaved.
        return lastStatusTime > lastSavedTime;
    }

    /**
     * A map already registered under the name is reused and gets this service's listeners.
     * Otherwise an empty map is registered and loaded from disk. In that case migrate has no
     * effect, and the entries of the previous map do not carry over.
     */
    private void switchCacheFile(String filename, boolean migrate) {
        AudioCacheMap newMap = getCacheMap(filename);
        // Load cache file asynchronously.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(
                    defaultCacheSize(),
                    mapDeleteListener
            );
            cacheMap.statusListener = itemStatusListener;
            // Registered before the load starts, so getCacheMap resolves the name at once and a
            // repeat switch reuses this map.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = itemStatusListener;
            // With migrate, the current entries merge into the registered map, unless it is
            // already the current one.
            if (migrate && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        // Set after the map is chosen, so the two fields change together; download replies and the
        // LOADED check compare against it.
        currentFileName = filename;
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. Only-alert-once and ongoing let
            // progress updates change the notification quietly without it being swiped away.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCurrent() {
        // Called when the last download finishes and from onDestroy, so a save starts only when a
        // status changed after the last confirmed save.
        if (hasUnsavedChanges()) {
            // Save current audio cache to the disk.
            startSave(currentFileName);
        }
    }

    private void startSave(String filename) {
        // Always saves the current map, under whatever name is passed, and startSaving also
        // registers the map under that name.
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Skips a null or empty name, a missing map, and a repeat of the save already in progress.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("cloud.torviria.muhammadayyub.extra.FILENAME", filename);
            // The start time goes to the saver; the SAVED reply's TIMESTAMP becomes lastSavedTime.
            intent.putExtra("cloud.torviria.muhammadayyub.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = filename;
            // ContextCompat uses startForegroundService on Android O and later, and startService
            // on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Acts only on replies for savingFileName, so a stale reply for an earlier save is ignored.
     * Each outcome clears savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The audio cache map file has been successfully saved.
            if ("cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Defaults to 0 if the saver sends no TIMESTAMP, which makes any stamped
                    // change count as unsaved.
                    lastSavedTime = intent.getLongExtra("cloud.torviria.muhammadayyub.extra.TIMESTAMP", 0);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("cloud.torviria.muhammadayyub.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The queued name is loaded only now that its save has ended, whichever way it
                    // ended.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // The audio cache map file saving process has been cancelled.
            else if ("cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save is passed on with its file name. A failed save, below,
                    // sends the generic ERROR with no name.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // There was an error during the audio cache map file saving process.
            else if ("cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose cache file was not the current one.
     * Each terminal reply for a pending URI removes it and takes one off the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The updater has saved the downloaded item.
            if ("cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", false);
                    // The PendingIntent is sent only when AUTOPLAY is set. A CanceledException,
                    // raised when the PendingIntent has been cancelled, is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "cloud.torviria.muhammadayyub.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // Only a pending URI holds a foreground count. Any other URI just gets the
                    // DOWNLOADED broadcast.
                    if (isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // This matches the showForeground call made when the download started. At
                        // zero, the cache is saved if changed and foreground mode ends.
                        activeNotifications--;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                        return;
                    } else
                        broadcastDownloaded(uri, path);
                }
            }

            // The updater's saving process has been cancelled.
            else if ("cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled or failed update broadcasts nothing; it only releases the URI
                    // and its foreground count.
                    if (isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeNotifications--;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                        return;
                    }
                }
            }

            // There was an error during the updater's saving process.
            else if ("cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeNotifications--;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of LOADED reply: a plain load of the current file, and a MERGE_AND_DELETE
     * load started by mergeAndDelete. Errors are reported only for plain loads matching
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The audio cache map data has been successfully loaded from the disk.
            if ("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge this file with the current cache and then delete it from the disk.
                    if (intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.MERGE_AND_DELETE", false)) {
                        // Becomes true only when a map for the merged name is registered. Without
                        // one, the reply changes nothing and broadcasts nothing.
                        boolean deletable = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            // The merge needs a map registered under the merged file's name; the
                            // branch reads it from the registry.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = itemStatusListener;
                                    // The current entries merge into the loaded map, which then
                                    // becomes current and is registered under the current name.
                                    // For example, with "a" current and "b" merged, b's map gets
                                    // a's entries, serves as "a", and "b" leaves the registry.
                                    if (map != cacheMap && cacheMap != null)
                                        map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // The merged file lives in the app's private files directory,
                                // resolved by getFileStreamPath. Its deletion runs through
                                // FileDeleteTask, and the callback ignores the result.
                                File mergedFile = getFileStreamPath(filename);
                                String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new CacheDeleteCallback(
                                                    AudioCacheService.this,
                                                    path
                                            )
                                    );
                                    task.execute(path);
                                }
                                // The flag makes any later mergeAndDelete for the same name a
                                // no-op, even if deleting the file fails.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                deletable = true;
                            }
                        }
                        if (deletable) {
                            // Mark the cache as changed so it gets saved.
                            lastStatusTime = System.currentTimeMillis();
                            // The time is stamped just above, so the merged map counts as unsaved
                            // and is saved on the next saveCurrent.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its name is still current. A load for a
                        // file that was switched away from does not replace the map.
                        if (filename.equals(currentFileName)) {
                            // Merges the entries gathered while loading into the registered map
                            // for this name and makes it current. The stamp below then marks the
                            // result as unsaved.
                            switchCacheFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // The audio cache map data loading process has been cancelled.
            else if ("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                // Only the load in progress can be cancelled; the reply is passed on and
                // loadingFileName is freed for a new attempt.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // The audio cache map data file was not found on the disk.
            else if ("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is recorded silently, so mergeAndDelete skips it
                // later. A missing file for the plain load in progress becomes a generic ERROR.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // There was an error during the audio cache map data loading process.
            else if ("cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped. Errors during the plain load in progress are
                // reported and free loadingFileName.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Downloader replies count here when their AUDIO_CACHE_FILENAME matches the current file, or
     * when the URI is in the current map. cacheMap is used without a null check because the
     * receiver is unregistered in onDestroy before the map is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.AUDIO_CACHE_FILENAME");
            // A reply without the filename extra is never treated as belonging to the current
            // file.
            boolean belongsToCurrentFile = filename != null &&
                    filename.equals(currentFileName);

            // A file download has been initiated.
            if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                // Each action has its own if, not else-if; a reply has a single action, so at most
                // one block runs.
                if (uri != null && uri.length() > 0 &&
                        (belongsToCurrentFile || cacheMap.isCached(uri))) {
                    String toPath = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // A download started outside startDownload also becomes pending here, so
                    // startDownload will not start it a second time.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("cloud.torviria.muhammadayyub.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // A file has been successfully downloaded from the internet.
            if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (belongsToCurrentFile || cacheMap.isCached(uri)) {
                        String path = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.TO_PATH");
                        // A downloaded file is retained and set to DOWNLOADED, which also
                        // broadcasts STATUS_CHANGE and marks the cache as changed.
                        cacheMap.setRetained(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "cloud.torviria.muhammadayyub.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, because afterwards
                        // isDownloadPending would always be false.
                        boolean countedInForeground = belongsToCurrentFile || isDownloadPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Only a download counted by showForeground or by the current file takes
                        // one off. When none are left, the cache is saved if changed and the
                        // notification goes away.
                        if (countedInForeground) {
                            activeNotifications--;
                            if (activeNotifications <= 0) {
                                activeNotifications = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Have the updater mark the item as downloaded in the cache file it belongs to.
                    if (!belongsToCurrentFile) {
                        // Runs whenever the reply's file is not the current one, whether or not
                        // the block above ran. It copies every extra of the downloader's reply,
                        // then sets the file name, KEY and PATH that the updater and its replies
                        // use.
                        String path = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "cloud.torviria.muhammadayyub.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("cloud.torviria.muhammadayyub.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("cloud.torviria.muhammadayyub.extra.KEY", uri);
                            updateIntent.putExtra("cloud.torviria.muhammadayyub.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // A file download in progress has reported new progress.
            if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (belongsToCurrentFile ||
                        cacheMap.isCached(uri))) {
                    // Byte counts are cast to int for the progress bar. For example, total 4000000
                    // and progress 1000000 fill a quarter of the bar.
                    long progress = intent.getLongExtra("cloud.torviria.muhammadayyub.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("cloud.torviria.muhammadayyub.extra.TOTAL_BYTES", 0);
                    String path = "";
                    String toPath = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.TO_PATH");
                    if (toPath != null) {
                        // Only the last path segment is shown, falling back to a backslash if the
                        // path has no '/'. For example, "dir/track.ogg" is shown as "track.ogg",
                        // and a path with neither separator is shown whole.
                        String filePath = toPath;
                        int lastIndexSlash = filePath.lastIndexOf('/');
                        if (lastIndexSlash < 0)
                            lastIndexSlash = filePath.lastIndexOf('\\');
                        if (lastIndexSlash >= 0)
                            filePath = filePath.substring(lastIndexSlash + 1);
                        path = filePath;
                    }
                    Notification downloadNotification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // The id is the one used by startForeground, so this replaces the foreground
                    // notification's content in place.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            downloadNotification
                    );
                }
            }

            // A file download has been cancelled.
            if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (belongsToCurrentFile ||
                        cacheMap.isCached(uri))) {
                    // CANCELLED is set on the item even when it was not pending, but only a
                    // counted download takes one off the foreground count.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (belongsToCurrentFile || isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeNotifications--;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            // There was an error during the file download.
            if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (belongsToCurrentFile ||
                        cacheMap.isCached(uri))) {
                    // The downloader's message is passed on with the URI when it has one;
                    // otherwise the generic ERROR broadcast is sent.
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    // The error message reported by the downloader.
                    final String errorMessage =
                            intent.getStringExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Same release as for a cancelled download: the URI leaves the pending set,
                    // the counter drops, and the last one saves and ends foreground mode.
                    if (belongsToCurrentFile || isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeNotifications--;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
