package cloud.torviria.muhammadayyub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist through a MediaPlayer: a downloaded item from its cache file, a
 * remote one by streaming its uri, an asset from the playlist's audio folder. The screens drive it
 * with the audio.action intents and hear back through local broadcasts. It stays in the
 * foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the PlaylistManager can hand a loaded playlist over.
     */
    private static AudioService instance;

    int playerType;
    /**
     * Index of the current item in the playlist; follows the playlist's current index.
     */
    int trackIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The current item: the one loaded in the player, or the one selected while stopped.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean ready;
    private boolean restoreState;
    private boolean streaming;
    private int seekOnPrepared;
    /**
     * A play intent waiting for its playlist to be loaded.
     */
    private Intent pendingPlayIntent;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the PlaylistManager's worker thread; the playlist reaches the service on the main
     * thread.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    /**
     * A waiting play intent for this playlist plays its track now. A playlist without tracks
     * leaves it waiting.
     */
    private void playlistArrived(Playlist loaded) {
        Intent intent = pendingPlayIntent;
        if (intent != null && loaded.size() > 0 && loaded.id != null && loaded.id.equals(
                intent.getStringExtra("cloud.torviria.muhammadayyub.extra.PLAYLIST_ID"))) {
            pendingPlayIntent = null;
            setPlaylist(loaded);
            play(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        storePosition();
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null)
                skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null)
                skipTo(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /**
     * A play intent for a playlist the service does not hold sends the intent that loads it and
     * waits for onPlaylistLoaded. TRACK_INDEX defaults to the playlist's current index, the first
     * item when there is none.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "cloud.torviria.muhammadayyub.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlayIntent = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlayIntent = null;
                }
                return;
            }
        }
        if (playlist == null)
            return;
        int index = intent.getIntExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX",
                playlist.getCurrentIndex());
        if (index < 0)
            index = 0;
        startTrack(index, intent.getIntExtra("cloud.torviria.muhammadayyub.extra.SEEK_TO", -1),
                intent.getStringExtra("cloud.torviria.muhammadayyub.extra.TITLE"));
    }

    /**
     * Plays the item at index from seekTo milliseconds. The item already loaded only resumes, and
     * seeks when seekTo is given (0 or more). A new item with no seekTo starts at its stored
     * position when a restore was asked for, otherwise at 0.
     */
    private void startTrack(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        if (player != null && item.isSameItem(currentItem)
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            if (seekTo >= 0)
                seekTo(seekTo);
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }

        if (playbackState != PlaybackState.Stopped)
            recordStatus(PlaybackState.Stopped);
        storePosition();
        releasePlayer();
        selectTrack(index, item);
        nowPlayingText = (title != null) ? title : item.title;
        if (seekTo < 0)
            seekTo = restoreState ? storedPosition(item.uri) : 0;
        seekOnPrepared = seekTo;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
                player.setDataSource(cacheMap.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
        localBroadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * NEXT and PREVIOUS: while a track is loaded the new one plays; while stopped only the
     * current track moves. -1 from the playlist means there is nothing to move to.
     */
    private void skipTo(int index) {
        if (index == -1)
            return;
        if (playbackState == PlaybackState.Stopped) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                selectTrack(index, item);
                nowPlayingText = item.title;
                setState(PlaybackState.Stopped);
            }
        } else {
            startTrack(index, -1, null);
        }
    }

    private void selectTrack(int index, AudioItem item) {
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", index);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            storePosition();
            setState(PlaybackState.Paused);
            broadcastPosition(getCurrentPosition());
            stopForeground(false);
        }
    }

    private void stop() {
        if (playbackState != PlaybackState.Stopped) {
            storePosition();
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopForeground(true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ready = true;
        if (seekOnPrepared > 0)
            mp.seekTo(seekOnPrepared);
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * A finished episode starts from the beginning next time. The playlist says what follows
     * under its repeat and shuffle modes; -1 ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null)
            cacheMap.setProgress(currentItem.uri, 0);
        releasePlayer();
        int next = playlist.next(Playlist.AdvanceReason.END_OF_TRACK);
        if (next == -1) {
            setState(PlaybackState.Stopped);
            stopForeground(true);
        } else {
            startTrack(next, 0, null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        Intent intent = broadcast("ERROR");
        intent.putExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE",
                getString(R.string.audio_unable_to_play, getNowPlayingText()));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        ready = false;
    }

    /**
     * Keeps the loaded item's position in the cache service, so its next play resumes there.
     */
    private void storePosition() {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        int position = getCurrentPosition();
        if (cacheMap != null && position >= 0)
            cacheMap.setProgress(currentItem.uri, position);
    }

    private int storedPosition(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        return cacheMap != null ? Math.max(cacheMap.getProgress(uri), 0) : 0;
    }

    /**
     * Records the current item's playback as its cache status, which the screens read and the
     * cache service saves with the position storePosition keeps: Playing is PLAYING for local
     * playback and STREAMING otherwise, Paused is PAUSED and Stopped is STOPPED. A queued or
     * downloading item keeps its status.
     */
    private void recordStatus(PlaybackState state) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap == null)
            return;
        CacheItem.CacheState status = cacheMap.getStatus(currentItem.uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            return;
        if (state == PlaybackState.Playing)
            status = isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
        else
            status = state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED;
        cacheMap.setStatus(currentItem.uri, status);
    }

    /**
     * A change of state other than to Preparing is recorded before the screens hear of it.
     */
    private void setState(PlaybackState state) {
        if (state != playbackState && state != PlaybackState.Preparing)
            recordStatus(state);
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("cloud.torviria.muhammadayyub.extra.STATE", state.name());
        intent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", playerType);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.CURRENT_ITEM", getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra("cloud.torviria.muhammadayyub.extra.FILE", currentItem.uri);
        intent.putExtra("cloud.torviria.muhammadayyub.extra.SEEK_POSITION", position);
        localBroadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent("cloud.torviria.muhammadayyub.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes on the service's playback state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = playbackState;
    }

    /**
     * Asks that a track started without SEEK_TO resume at its stored position.
     */
    public void setRestoreState(boolean restoreState) {
        this.restoreState = restoreState;
    }

    public String getPlayAction() {
        return "cloud.torviria.muhammadayyub.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "cloud.torviria.muhammadayyub.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "cloud.torviria.muhammadayyub.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "cloud.torviria.muhammadayyub.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "cloud.torviria.muhammadayyub.audio.action.NEXT";
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True once the player is prepared; the episode screen also raises it before it plays.
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Milliseconds into the loaded track, -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's length in milliseconds, else the current item's stated duration.
     */
    public int getDuration() {
        if (isLoaded())
            return player.getDuration();
        return currentItem != null ? currentItem.durationSeconds * 1000 : 0;
    }

    private boolean isLoaded() {
        return player != null
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * True when the current track plays from its remote uri rather than a file or asset.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isLocalPlayback() {
        return player != null && !streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? nowPlayingText : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks the loaded track and reports the position; while preparing, playback will start
     * there.
     */
    public void seekTo(int millis) {
        if (isLoaded()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else if (playbackState == PlaybackState.Preparing) {
            seekOnPrepared = millis;
        }
    }

    public int getPlayerType() {
        return playerType;
    }
}
