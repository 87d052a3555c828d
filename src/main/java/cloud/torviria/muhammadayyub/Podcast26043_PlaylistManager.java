/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time,
 * chosen by the intent's action. Each step records a PlaylistManagerStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * helpers. Results go out as local broadcasts. A loaded or expanded playlist also replaces the
 * static currentPlaylist, which EXPAND and SAVE then work from. A CANCEL intent is acted on in
 * onStartCommand on the main thread, marking the in-flight loader or expander cancelled while the
 * worker is still busy.
 */
package cloud.torviria.muhammadayyub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the outcome through local broadcasts.
 */
public class Podcast26043_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy and onStartCommand read it on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Holds the in-flight loader and expander so that onStartCommand and onDestroy can reach them
     * from the main thread.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance. Successful LOAD and EXPAND replace it, EXPAND
     * and SAVE read it, and callers reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, before any intent is handled. Broadcasts sent through it reach only
     * receivers registered in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Podcast26043_PlaylistManager() {
        super("Podcast26043_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this class, so the action string only selects a branch in
     * onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.LOAD", null, context,
                Podcast26043_PlaylistManager.class);
        result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 turns off the staleness check
        result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns a Playlist built from the loader only when loading succeeds, was not cancelled and
     * is not stale. In that case it also sets FRESH and tells AudioService. On any other outcome
     * it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            PlaylistManagerStatus status;
            try {
                // The time is taken before the load starts, so a slow load does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or FAILED loader skips both branches and writes no status here, so
                // the LOADING status set by the caller stands.
                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.Loader.State.FAILED) {
                    final long age = now - playlistLoader.timestamp;
                    // Example: with the default maximum age of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE. A stamp later than now gives a negative age and
                    // is STALE too.
                    if (maxAgeMillisecs > 0L
                            && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return result;
                    }
                    // The status is set to FRESH before AudioService is told, so anything
                    // AudioService reads through getStatus already sees FRESH.
                    result = new Playlist(playlistLoader, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                return result;
            } catch (FileNotFoundException e) {
                status = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistManagerStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return result;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end at
     * ERROR_SAVING with an error broadcast. Only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                // SAVED is committed before the broadcast, so receivers that poll getStatus see
                // it.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, PlaylistManagerStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and before any following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than a service field, so it works from any ContextWrapper
     * with no service instance. A missing key gives UNKNOWN.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name
            // of the enum.
            status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS",
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status field, so each caller sets the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three helpers compare the stored status only. They cannot tell whether a worker is
     * actually running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Prefix of every action and broadcast name used here. The extra keys use a different prefix
     * and do not start with it.
     */
    static public String getActionPrefix() {
        return "cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is marked cancelled unless a save is under way. A running expander is cancelled
        // in every case.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null
                && (playlistLoader.state == Playlist.Loader.State.LOADING
                || playlistLoader.state == Playlist.Loader.State.LOADED)) {
            playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.Expander.State.EXPANDING
                || playlistExpander.state == Playlist.Expander.State.EXPANDED)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so a LOAD, EXPAND and SAVE queued together run strictly in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME");
                // The default is a day; buildLoadIntent passes 0 instead.
                final long maxAgeMillisecs
                        = intent.getLongExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename never reaches the loader. It is reported as
                // ERROR_LOADING at once.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // error: no filename specified.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked only after the load returns. This covers a CANCEL that
                // arrived mid-load and one that came earlier through the cancelled flag.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME", filename);
                        result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(result);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null and nothing was cancelled. The STATUS
                // extra then names STALE, NOT_FOUND, ERROR_LOADING or a LOADING that was never
                // changed.
                Intent result = new Intent();
                result.setAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.STATUS", status.name());
                result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(result);
            } else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // EXPAND always starts from the static currentPlaylist, whichever playlist was
                // loaded or expanded last.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String currentPlaylistId = playlist.id;
                    // Each resource-ID extra defaults to 0 when absent.
                    final int filesResId = intent.getIntExtra(
                            "cloud.torviria.muhammadayyub.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "cloud.torviria.muhammadayyub.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "cloud.torviria.muhammadayyub.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            "cloud.torviria.muhammadayyub.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty.
                    final boolean saveAfterExpanding
                            = (!"".equals(filename) && intent.getBooleanExtra(
                            "cloud.torviria.muhammadayyub.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    // A CANCEL received earlier stops the expansion before it starts, and only the
                    // playlist ID is reported.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(playlist.id,
                                    playlist.language);
                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions
                                        = resources.getStringArray(descriptionsResId);
                                String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);

                                // The expander starts from the id and language only, so the other
                                // metadata of the current playlist is copied across by hand before
                                // expanding.
                                playlistExpander.baseUrl = playlist.baseUrl;
                                playlistExpander.title = playlist.title;
                                playlistExpander.category = playlist.category;
                                playlistExpander.dataSource = playlist.dataSource;
                                playlistExpander.classNameExact = playlist.classNameExact;
                                playlistExpander.classNameSuffix = playlist.classNameSuffix;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before success, so a cancel that lands during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // Order on success is: status EXPANDED, notify AudioService, replace
                        // currentPlaylist, broadcast, then the optional save.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        // Saving runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // error
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. When it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while the
     * worker is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.CANCEL".equals(intentAction)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again as a
                // second guard.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
