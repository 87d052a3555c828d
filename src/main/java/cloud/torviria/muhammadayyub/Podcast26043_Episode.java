/*
 * Shows one podcast episode from the current playlist and drives its playback, download and cache
 * state. onStart fetches the playlist, binds the audio service and the cache service, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the service and receiver references are only usable between those
 * two calls. User actions from the buttons, context menu, options menu and seek bar either call a
 * bound service directly or, when it is not bound, send it an intent. Service callbacks and
 * broadcasts then refresh the seek bar, time labels, status text, play/pause buttons and menu
 * visibility through shared update helpers keyed on trackIndex and getCurrentUrl().
 */
package cloud.torviria.muhammadayyub;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen. trackIndex is the position in playlist of the item on screen. playlist
 * can become the very instance the audio service plays, and many checks compare the two with
 * isSameAs and the service's trackIndex to decide whether live playback data belongs to this
 * screen.
 */
public class Podcast26043_Episode extends AndromoActivity {

    /**
     * Item ids for the menu built in onCreateContextMenu and dispatched in onContextItemSelected.
     * addMenuItem uses them to skip duplicates, so each of the nine must stay distinct.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so its value is shared by every instance of this screen. When false, the download
     * entries are left out of the context menu and onPrepareOptionsMenu hides the download, cancel
     * and delete options.
     */
    private static boolean downloadEnabled;

    /**
     * Index of the podcast list class in the parent class-name array, found once in onCreate. It
     * stays -1 when no entry matches, and showTrack passes it to ActivityUtils.getParentTitle.
     */
    int parentIndex = -1;
    private Playlist playlist;
    /**
     * Stays -1 until showTrack accepts an index or saved state restores one. getCurrentUrl, the
     * menus and every "is this track playing" check read it.
     */
    private int trackIndex = -1;
    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Visibility the blinker applies to the current-time label on its next tick; it is flipped
     * after each tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Connected is set when the binding delivers a service, and requested is set as soon as
     * bindService is called. Keeping both lets onStart skip a second bind while the first is
     * pending, and lets onStop unbind even if the connection never arrived.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    /**
     * Same pairing as the audio flags, for the cache service binding.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later.
     * They are null until the menu has been created, so every use checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Bound service references. They are set in the connection callbacks and cleared in onStop and
     * onServiceDisconnected, so code outside those callbacks must handle null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Receivers are registered with the local broadcast manager in onStart and set back to null in
     * onStop. The null check in onStart keeps each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private boolean shareEnabled = false;

    /**
     * Replaced in onStart by the preference from PodcastPreferences. In startPlayback it decides
     * whether a downloadable track that is not yet cached is streamed or downloaded first.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread. It delays the status refresh after a file is deleted.
     */
    private final Handler handler = new Handler();
    
    /**
     * Looked up lazily by the download progress helpers.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;


    /**
     * Polls the audio service once a second while it plays and mirrors the position on the seek
     * bar and time label. It reposts itself only while the service is playing, so a pause or stop
     * ends the loop after one more run. onStop also ends it by nulling seekBar, which the first
     * check tests.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // The live position is shown only when the service's playlist matches this
                        // one and its trackIndex equals the one on screen. Otherwise the bar is
                        // left alone, but the loop still continues while the service plays.
                        boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = audioService.trackIndex == trackIndex;
                        boolean isPlayingThisTrack = isSamePlaylist && isCurrentTrack;
                        if (isPlayingThisTrack) {
                            int progress = audioService.getCurrentPosition();
                            // A position of zero or less is shown as 0:00 rather than formatted.
                            if (progress > 0) {
                                seekBar.setProgress(progress);
                                setCurrentTimeText(ProgressFormatter.formatTime(progress));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            // Reschedules on the seek bar's own message queue; 1000 ms gives one
                            // update per second.
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Lazy lookup. onStop clears seekBar, so after a restart the view is found again here.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Shows the playlist item at index and makes it the current screen track. When playlist is
     * null or getItem gives null, nothing changes and trackIndex keeps its old value. After
     * filling the text views it refreshes cache status, download bar, saved seek position,
     * duration, goto item, menus and controls, in that order, so the later steps already see the
     * new trackIndex and URL.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;

                String titleText = track.title;
                String description = track.description;
                String relativeDateExpression = "";
                // An empty or missing pubDate leaves the date line hidden. A parsable date becomes
                // a span relative to now, at minute granularity with abbreviated units and months.
                // An unparsable date is shown raw.
                if ((track.pubDate != null) && (track.pubDate.length() > 0)) {
                    Date pubDateDate = DateParser.parse(track.pubDate);
                    Date now = new Date();
                    if (pubDateDate != null) {
                        relativeDateExpression = DateUtils.getRelativeTimeSpanString(pubDateDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        relativeDateExpression = track.pubDate;
                    }
                }

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }

                TextView trackTextView = findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The position is shown 1-based: index 2 in a playlist of 10 items formats
                    // x_of_y with 3 and 10.
                    String currentIndexExpression = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(currentIndexExpression);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);
                // The date line is hidden when there is no date text to show.
                if ((relativeDateExpression != null) && (relativeDateExpression.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(relativeDateExpression);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown as is.
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeadingTextView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);

                // The artist heading, divider and text are shown or hidden together, depending on
                // whether the artist text is non-empty.
                String artistExpression = "";
                if (artistExpression.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistExpression);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The cache service holds the status and saved position per URL, so the rest of
                // this method keys on the track's uri.
                String url = track.uri;
                updateCacheStatus(url);
                CacheItem.CacheState cacheState = getCacheState(url);
                // The download bar stays only while the cache reports DOWNLOADING. With no cache
                // service the state is NONE and the bar is hidden.
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Applies the cache's saved position for this URL. When the service is playing
                // this track, updateControls below calls updateSeekBar, which writes the live
                // position over it.
                restoreSeekProgress(url);

                // Duration is in seconds and the seek bar works in milliseconds, so 95 seconds
                // gives a max of 95000. With no positive duration, the total label and max keep
                // their previous values until updateSeekBar reads the service's duration.
                if (track.durationSeconds > 0) {
                    String durationExpression = ProgressFormatter.formatDuration(track.durationSeconds);
                    setTotalTimeText(durationExpression);
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.durationSeconds * 1000);
                    }
                }

                // These read trackIndex and the bound services. With no services bound they only
                // hide or skip what depends on them.
                updateGotoButton();
                updateMenuItems();
                updateControls();

                String pageName = getActivityTitleForAnalytics();
                String parentName = "Podcast (" + ActivityUtils.getParentTitle(this, parentIndex) + ")";
            }

        }
    }

    /**
     * Sets the download bar's range and position, and hides it once progress reaches max: 400 of
     * 1000 shows the bar, 1000 of 1000 hides it. The download progress broadcast calls it with
     * values from ProgressFormatter.formatBytes.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows free text in the status line, bypassing the cache-state labels that showCacheStatus
     * uses.
     */
    private void showStatusText(String text) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }
    
    /**
     * Hides the download bar without changing its range or position.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the controls, wires the play and pause buttons, resolves parentIndex, restores the
     * track index, loads the content ad and applies the theme text color. Services and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26043_activity_title);

        // The controls live in a ViewStub that is replaced by episode_controls. NO_ID keeps
        // whatever id the inflated layout's root has, so the buttons can be found by their own ids
        // right after inflation.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button gets a click listener for its action and is registered for the context menu,
        // so a long press opens the full list of episode actions.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The container around the buttons also opens the context menu. setPlayPauseVisible later
        // gives it the click action of whichever button is visible.
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (parentIndex == -1) {
            // Position of the podcast list activity among the parent's classes, or -1.
            int[] arrayIds = {R.array.activity_000_classes};
            int foundIndex = -1;
            openParentLoop:
            for (int index = 0; index < arrayIds.length; index++) {
                int arrayId = arrayIds[index];
                String[] classNames = getResources().getStringArray(arrayId);
                String packagePrefix = getPackageName() + ".";
                for (int i = 0; i < classNames.length; i++) {
                    String className = classNames[i];
                    String fullName = packagePrefix + className;
                    // The labeled break leaves both loops at the first match, so foundIndex is the
                    // first position whose package-prefixed name equals the podcast list class.
                    if ("cloud.torviria.muhammadayyub.Podcast26043".equals(fullName)) { foundIndex = i; break openParentLoop; }
                }
            }
            parentIndex = foundIndex;
        }

        // Restores the index that onSaveInstanceState wrote under "Track". onStart shows that
        // track once it has a playlist, by calling showTrack with the restored index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }

        // When a playlist is present but no index is set yet, the TRACK_INDEX extra picks the
        // track, or -1 if the extra is missing.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast26043_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // onDelayedAdLoad makes the same call again later.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to take the text color from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    /**
     * Runs on every return to the foreground: it picks up the playlist and track, reads the play
     * mode preference, requests both service bindings, registers the receivers and refreshes the
     * seek bar. The bindings complete asynchronously, and their connection callbacks redo the seek
     * bar and menu work once the services exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast26043_PlaylistManager only while the field is null.
        // Afterwards the field is kept, which lets onServiceConnected replace it with the
        // service's instance.
        if (playlist == null) {
            playlist = Podcast26043_PlaylistManager.getCurrentPlaylist();
        }
        // A known trackIndex, from saved state or an earlier showTrack, wins over the intent
        // extra.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so that a restart while the first bind is still pending does not
        // bind a second time.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("cloud.torviria.muhammadayyub.audio.action.START", null, getApplicationContext(), AudioService.class);
            // AUDIO_PLAYER_TYPE identifies this screen's playback. The receivers and the connection
            // callback compare against the same value.
            audioIntent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", Podcast26043.AUDIO_PLAYER_TYPE);
            // BIND_AUTO_CREATE creates the service if needed; the result arrives in
            // audioServiceConnection.
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding it keeps it alive after onStop unbinds,
            // because a started service runs until it is stopped.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast26043_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears it, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track and error, all
            // handled by AudioServiceReceiver.
            IntentFilter receiverFilter = new IntentFilter("cloud.torviria.muhammadayyub.broadcast.STATE_CHANGED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancellation and errors from the file downloader,
            // handled by FileDownloaderReceiver.
            IntentFilter receiverFilter = new IntentFilter("cloud.torviria.muhammadayyub.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
            }
        }

        if (audioCacheReceiver == null) {
            // Cache service events, handled by AudioCacheServiceReceiver.
            IntentFilter receiverFilter = new IntentFilter("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
            }
        }

        // While the audio service is not yet connected this only looks up the seek bar. The
        // connection callback calls it again once the service is available.
        updateSeekBar();
    }

    /**
     * Tears down everything onStart set up. The cache is saved first, while audioCacheService is
     * still set. Then both bindings are released, the receivers unregistered, and the cached
     * status and seek bar views dropped. Nulling seekBar also ends any pending progressUpdater
     * loop on its next run.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves through the static helper with the current service reference, which is null if the
        // cache service never connected.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding is guarded by either flag, so a bind that was requested but never connected is
        // still released.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();     
    }

    /**
     * Only the track index is saved. The playlist is reloaded from the playlist manager or taken
     * from the service.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);     
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch while this screen is on top. It stores the intent so later getIntent
     * calls see it, switches to the manager's current playlist if there is one, and shows the
     * requested track. A missing TRACK_INDEX extra leaves the displayed track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast26043_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from the current cache and playback state, listing only the
     * actions that apply now. Only the header is added until both the cache service and a playlist
     * exist. A downloadable track that is not cached gets download, cancel, stream, pause and stop
     * entries as they apply. Other tracks get play, pause and stop, and rewind and delete are
     * added last in either case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem track = playlist.getItem(trackIndex);
            if ((track != null) && track.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUrl())) {

                // Download entries need the static downloadEnabled switch and a cache state that
                // allows a new download (see canStartDownload).
                if (downloadEnabled && canStartDownload(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the URL is queued or downloading.
                boolean isCanceling = isQueuedOrDownloading(getCurrentUrl());
                if (isCanceling) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();
                // Streaming is offered only when the file is not already streaming, downloading,
                // cached, playing or paused. States such as NONE, QUEUED, CANCELLED or ERROR show
                // it.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                    canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
                        (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                        (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                        (cacheState != CacheItem.CacheState.PLAYING) &&
                        (cacheState != CacheItem.CacheState.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying already requires a bound audio service, so the isPlaying
                // call after it never sees null.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this exact track is playing right now; pause only while
                // it plays; stop while it plays or is paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind needs a seek bar position above zero, whether live or restored from the
            // cache.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // audioCacheService is non-null here because the enclosing condition required it.
            boolean isCached = audioCacheService.isDownloaded(getCurrentUrl());
            if (isCached) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the action picked from the context menu, and each handled id returns true. Actions that
     * need the cache service call it directly when it is bound, and otherwise send it an intent
     * with the URL in the FROM_URI extra. Cancel has no such fallback and does nothing without the
     * bound service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY:
                // PLAY uses the preferred mode read in onStart. STREAM forces streaming even when
                // the preference says download.
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Starts a download that plays when done. The pending intent from
            // Podcast26043.buildPendingPlayIntent carries the playlist, index and title, and is
            // handed to the cache service either directly or in the AUTOPLAY_INTENT extra.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        // Android matches pending intents by their intent and request code, so the
                        // code from RequestCodes.next() decides whether this pending intent
                        // replaces an earlier one.
                        int requestCode = RequestCodes.next();
                        PendingIntent resultIntent = Podcast26043.buildPendingPlayIntent(this, playlist, trackIndex, title, requestCode);
                        if (audioCacheService != null) {
                            String url = getCurrentUrl();
                            audioCacheService.startDownload(url, false, true, resultIntent);
                        } else {
                            Intent serviceIntent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String url = getCurrentUrl();
                            serviceIntent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", url);
                            serviceIntent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    String url = getCurrentUrl();
                    audioCacheService.download(url, false);
                } else {
                    Intent intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String url = getCurrentUrl();
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", url);
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    String url = getCurrentUrl();
                    audioCacheService.cancelDownload(url);
                }
                return true;
            }
            case CONTEXT_MENU_PAUSE: {
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            }
            case CONTEXT_MENU_STOP: {
                // Stop is sent whenever the service holds this playlist, even if another of its
                // tracks is the one playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("cloud.torviria.muhammadayyub.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item rather than of the track on screen. The on-screen seek bar and label
            // are reset only when the service's track is the one shown.
            case CONTEXT_MENU_REWIND: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                audioCacheService.setProgress(track.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    String url = getCurrentUrl();
                    audioCacheService.deleteCachedFile(url);
                } else {
                    Intent intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String url = getCurrentUrl();
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", url);
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode menu and keeps the goto, download, cancel and delete items for later
     * visibility changes. The share item is pinned to the action bar with its icon when
     * shareEnabled is set, and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Recomputes item visibility each time the menu is prepared, which
     * supportInvalidateOptionsMenu triggers from the update helpers. The goto item shows only when
     * the service holds this playlist, the playlist has a current index, and that index is not the
     * one shown. With the service on index 4 and index 2 on screen it is shown; with both on 2 it
     * is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean isSamePlaylist = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isGotoButtonVisible = isSamePlaylist
                && playlist.getCurrentIndex() != -1 &&
                playlist.getCurrentIndex() != trackIndex;
            gotoCurrentTrackItem.setVisible(isGotoButtonVisible);
        }

        // Download, cancel and delete need downloadEnabled, a bound cache service and a playlist;
        // otherwise all three are hidden. Download and cancel also need a downloadable track that
        // is not cached, and delete needs one that is.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isDownloadable() && !audioCacheService.isDownloaded(url);
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canStartDownload(url));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
            if (deleteItem != null)
                deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share builds a line from the track and sends it with ACTION_SEND.
     * Stop, rewind, download, cancel and delete follow the context menu's rules, and goto shows
     * the playlist's current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                // Without a playlist, the share text is the activity title. With a playlist but no
                // item at trackIndex, it is empty.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    shareText = "";
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String pubDate = track.pubDate;
                        boolean isArtistEnabled = (artist != null) && (artist.length() > 0);
                        boolean isAlbumEnabled = (album != null) && (album.length() > 0);
                        boolean isPubDateEnabled = (pubDate != null) && (pubDate.length() > 0);

                        // Extra details go in parentheses after the title, in the order artist,
                        // album, date, joined with ", ". The date comes from DateParser and is
                        // formatted as an abbreviated date; an unparsable date adds nothing.
                        // Example: title Ep 1, no artist, album Show and an unparsable date give
                        // "Ep 1 (Show) " followed by the uri.
                        if (isArtistEnabled || isAlbumEnabled || isPubDateEnabled) {
                            title += " ";
                            title += "(";
                            if (isArtistEnabled) {
                                title += artist;
                                if (isAlbumEnabled) {
                                    title += ", ";
                                    title += album;
                                }
                                if (isPubDateEnabled) {
                                    Date pubDateDate = DateParser.parse(pubDate);
                                    if (pubDateDate != null) {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this,
                                                pubDateDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isAlbumEnabled) {
                                title += album;
                                if (isPubDateEnabled) {
                                    Date pubDateDate = DateParser.parse(pubDate);
                                    if (pubDateDate != null) {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this,
                                                pubDateDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isPubDateEnabled) {
                                Date pubDateDate = DateParser.parse(pubDate);
                                if (pubDateDate != null) {
                                    title += DateUtils.formatDateTime(this,
                                            pubDateDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        // The title plus a trailing space is stored back into title and copied
                        // into shareText, and then the uri is appended.
                        shareText = title += " ";
                        shareText += track.uri;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The share text is wrapped in the listening_to string resource.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(shareIntent);

                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Stop and rewind use the same rules as the matching context menu entries.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("cloud.torviria.muhammadayyub.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                audioCacheService.setProgress(track.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.download:
                if (audioCacheService != null) {
                    String url = getCurrentUrl();
                    audioCacheService.download(url, false);
                } else {
                    intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String url = getCurrentUrl();
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", url);
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    String url = getCurrentUrl();
                    audioCacheService.cancelDownload(url);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    String url = getCurrentUrl();
                    audioCacheService.deleteCachedFile(url);
                } else {
                    intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String url = getCurrentUrl();
                    intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI", url);
                    startService(intent);
                }
                return true;
            // Jumps to the track the playlist marks as current, with a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track: {
                String errorExpression = null;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        errorExpression = getString(R.string.no_current_track);
                    }
                } else {
                    errorExpression = getString(R.string.error_no_playlist);
                }
                if (errorExpression != null) {
                    Toast.makeText(this, errorExpression, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept as fields so setPlayPauseVisible can give the same instances to the container view as
     * its click action.
     */
    private final View.OnClickListener playClickListener = new PlayClickListener();

    private final View.OnClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * visible means playback is running: true shows pause and hides play, and false does the
     * reverse. The container around the buttons gets the click action of the visible button, so
     * tapping anywhere in it pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            View.OnClickListener listener = visible ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility((visible ? View.GONE : View.VISIBLE));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((visible ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Receives the audio service binding and reconciles playlists. A service with no playlist, or
     * an empty one, is given this screen's playlist. If the service holds the same playlist, this
     * screen switches to the service's instance so both share current index and state. A different
     * playlist is replaced only when it is not preparing, playing or paused; otherwise the service
     * keeps it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference. When get() yields null
            // nothing is set, and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null)
                return;

                audioServiceConnected = true;

                // The seek bar is refreshed first, so the live position and duration appear as
                // soon as the service is known.
                updateSeekBar();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Podcast26043.AUDIO_PLAYER_TYPE;
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else {
                            boolean isNotPlaying =
                                ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Paused));
                            if (isNotPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = Podcast26043.AUDIO_PLAYER_TYPE;
                            }
                        }
                    }

                    // The goto and download items depend on the service, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // When the shown track is the playlist's current one and the service is
                        // paused on that same item, the blinking time label is stopped.
                        boolean isSameTrack = playlist.getCurrentIndex() == trackIndex;
                        if (isSameTrack) {
                            boolean isPaused = audioService.playbackState == AudioService.PlaybackState.Paused;
                            if (isPaused) {
                                AudioItem serviceTrack = playlist.getCurrentItem();
                                if ((serviceTrack != null) && serviceTrack.isSameItem(audioService.getCurrentItem())) {
                                    stopTimeBlink();
                                }
                            }
                        }
                    }
                } else {
                    // With no playlist of its own yet, the screen adopts the service's playlist
                    // only for AUDIO_PLAYER_TYPE and when the playlist's class name matches this
                    // class, either exactly or by containing the suffix.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        if (audioService.getPlayerType() == Podcast26043.AUDIO_PLAYER_TYPE) {
                            String classNameExact = Podcast26043_Episode.this.getClass().getName();
                            if (classNameExact.equals(servicePlaylist.classNameExact) ||
                                classNameExact.contains(servicePlaylist.classNameSuffix)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                        }
                    }
                }
            }

        // Only the connected state is cleared. audioBindRequested stays set, so onStop still calls
        // unbindService.
        @Override
            public void onServiceDisconnected(ComponentName className) {
                audioServiceConnected = false;
                audioService = null;
            }
    };
    
    /**
     * True whenever the service holds a playlist that is the same as this one, whatever its
     * playback state. Stop and rewind use this wider test.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null or empty URLs never match. getCurrentUrl returns an empty string when no track is
     * shown, so nothing matches then.
     */
    private boolean isCurrentFile(String url) {
        return (url != null) && (url.length() > 0) && url.equals(getCurrentUrl());
    }

    /**
     * Narrows isPlaylistPlaying to the service's track index being the one on screen; paused or
     * stopped playback still counts.
     */
    private boolean isCurrentTrackPlaying() {
        return isPlaylistPlaying() && (audioService.trackIndex == trackIndex);
    }

    /**
     * Resets the bar and label to zero without touching the position saved in the cache.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar and play/pause buttons from the audio service, and does nothing
     * beyond the lookup while the service is unbound. When the service is ready and on this
     * screen's track, the bar takes the service's duration and position, and the progress loop
     * starts if it is playing. Otherwise the bar shows the position the cache saved for this
     * track. Each call installs a fresh change listener.
     */
    private void updateSeekBar() {
        // Always looked up again rather than reused, so a view replaced since the last call is
        // picked up.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isSameTrack = audioService.trackIndex == trackIndex;
                boolean isPlayingThisTrack = isSamePlaylist && isSameTrack;
                if (audioService.isReady() && isPlayingThisTrack) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    String text = "";
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        text = ProgressFormatter.formatTime(progress);
                    } else {
                        text = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    // The total time falls back to 0:00 when the service reports no positive
                    // duration.
                    text = "0:00";
                    max = audioService.getDuration();
                    if (max > 0) {
                        text = ProgressFormatter.formatTime(max);
                    }
                    setTotalTimeText(text);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                    }
                    // When the service is not on this track, the bar shows the cache's saved
                    // position. It shows zero when nothing is saved or when the cache service or
                    // track is missing.
                    if ((audioCacheService != null) && (track != null)) {
                        int progress = audioCacheService.getProgress(track.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String text = ProgressFormatter.formatTime(progress);
                            setCurrentTimeText(text);
                        } else {
                            seekBar.setProgress(0);
                            String text = "0:00";
                            setCurrentTimeText(text);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Only user drags act. A drag seeks the service if it is on this track, and always
                // updates the time label and stores the position in the cache for the shown URL.
                // The next play then starts there through getSeekPosition. Drags are ignored
                // entirely while the audio service is unbound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                                boolean isCurrentTrack = audioService.trackIndex == trackIndex;
                                boolean isPlayingThisTrack = isSamePlaylist && isCurrentTrack;
                                if (isPlayingThisTrack) {
                                    audioService.seekTo(progress);
                                }
                                String text = ProgressFormatter.formatTime(progress);
                                setCurrentTimeText(text);
                                
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentUrl(), progress);
                                }
                            }
                        }
                    }
                });

                // Pause is shown only when the service is playing this screen's track.
                setPlayPauseVisible(audioService.isPlaying() && isPlayingThisTrack);
            }
        }
    }

    

    /**
     * Receives the cache service binding. cacheServiceBound is set before the null check, so
     * onStop unbinds even if the reference is empty. With a service it selects the shared cache
     * file, calls mergeAndDelete with the per-podcast file, and refreshes the status text. Unless
     * the audio service is on this track, it also restores the saved seek position, and then it
     * refreshes the menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast26043_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheStatus(track.uri);
                        boolean isServicePlaying = (audioService != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex);
                        // A live position from the audio service takes precedence over the saved
                        // one.
                        if (!isServicePlaying) {
                            restoreSeekProgress(track.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

    };

    

    /**
     * Shows the cache state label for url, and leaves the status text unchanged while the cache
     * service is unbound.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(url);
            showCacheStatus(state);
        }
    }

    /**
     * Shows the goto item when the service holds this playlist and its current track differs from
     * the one shown. Visibility and the menu rebuild change only when the wanted state differs
     * from the item's current one, and onPrepareOptionsMenu then applies its own check.
     */
    private void updateGotoButton() {
        if (gotoCurrentTrackItem != null) {
            boolean isGotoEnabled = 
                gotoCurrentTrackItem.isVisible();
            boolean canBeGotoEnabled =
                (audioService != null) &&
                (trackIndex != -1) &&
                isPlaylistPlaying() &&
                !isCurrentTrack();
            if (isGotoEnabled != canBeGotoEnabled) {
                gotoCurrentTrackItem.setVisible(canBeGotoEnabled);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the playlist's current index is the shown one; false without a playlist.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state of the shown
     * track, and rebuilds the menu only if one of them changed. Without the cache service or a
     * playlist, all three are hidden. Here cancel shows only while DOWNLOADING and downloadEnabled
     * is not read. The rebuild runs onPrepareOptionsMenu, whose rules then decide the final
     * visibility.
     */
    private void updateMenuItems() {
        boolean updateMenu = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isDownloadable() && !audioCacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean isDownloadEnabled = downloadItem.isVisible();
                boolean canBeDownloadEnabled = canDownload && canStartDownload(url);
                if (isDownloadEnabled != canBeDownloadEnabled) {
                    downloadItem.setVisible(canBeDownloadEnabled);
                    updateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isCancelDownloadEnabled = cancelDownloadItem.isVisible();
                boolean canBeCancelDownloadEnabled = canDownload && isDownloading(url);
                if (isCancelDownloadEnabled != canBeCancelDownloadEnabled) {
                    cancelDownloadItem.setVisible(canBeCancelDownloadEnabled);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isDeleteFileEnabled = deleteItem.isVisible();
                boolean canBeDeleteFileEnabled =  track != null && track.isDownloadable() &&
                    audioCacheService.isDownloaded(getCurrentUrl());
                if (isDeleteFileEnabled != canBeDeleteFileEnabled) {
                    deleteItem.setVisible(canBeDeleteFileEnabled);
                    updateMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                boolean isDownloadEnabled = downloadItem.isVisible();
                boolean canBeDownloadEnabled = false;
                if (isDownloadEnabled != canBeDownloadEnabled) {
                    downloadItem.setVisible(canBeDownloadEnabled);
                    updateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isCancelDownloadEnabled = cancelDownloadItem.isVisible();
                boolean canBeCancelDownloadEnabled = false;
                if (isCancelDownloadEnabled != canBeCancelDownloadEnabled) {
                    cancelDownloadItem.setVisible(canBeCancelDownloadEnabled);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isDeleteFileEnabled = deleteItem.isVisible();
                boolean canBeDeleteFileEnabled = false;
                if (isDeleteFileEnabled != canBeDeleteFileEnabled) {
                    deleteItem.setVisible(canBeDeleteFileEnabled);
                    updateMenu = true;
                }
            }
        }

        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Only DOWNLOADING counts; QUEUED does not.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }
    
    /**
     * A new download is allowed in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
     * so NONE, CANCELLED, ERROR, STREAMING or PAUSED allow it. Without the cache service it is
     * never allowed.
     */
    private boolean canStartDownload(String url) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return (state != CacheItem.CacheState.QUEUED) &&
            (state != CacheItem.CacheState.DOWNLOADING) &&
            (state != CacheItem.CacheState.DOWNLOADED) &&
            (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Used for the cancel entries: true for QUEUED or DOWNLOADING, and false when the cache
     * service is unbound.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return (state == CacheItem.CacheState.QUEUED) ||
            (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * URL of the shown track, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers compare broadcast URLs with it.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String url) {
        if (audioCacheService == null)
            return CacheItem.CacheState.NONE;
        return audioCacheService.getStatus(url);
    }

    /**
     * Starts playback of the shown track in the given mode, first handing this playlist to the
     * service and marking it ready. Local or placeholder items, and cached downloadable items, are
     * played from the seek bar's position with a PLAY intent. A downloadable item that is not
     * cached is streamed in STREAM mode; in any other mode it is downloaded first, with the seek
     * position stored.
     */
    private void startPlayback(PlayMode playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The player type marks this playback as belonging to this podcast, which the
                // receivers and the connection callback check.
                audioService.playerType = Podcast26043.AUDIO_PLAYER_TYPE;
                audioService.setReady(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // Local files and placeholders need no cache check and play straight away.
                if (track.isLocal() || track.isPlaceholder()) {
                    Intent playIntent = new Intent("cloud.torviria.muhammadayyub.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", Podcast26043.AUDIO_PLAYER_TYPE);
                    // The seek bar position, live or restored, becomes SEEK_TO and is also saved
                    // in the cache for this URL.
                    int progress = getSeekPosition();
                    playIntent.putExtra("cloud.torviria.muhammadayyub.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, progress);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    // startAndBind also binds if the service is not yet connected.
                    startAndBind(playIntent);
                } else if (!track.isStreamOnly() && track.isDownloadable()) {
                    // Remote tracks that are downloadable and not stream-only go through the cache
                    // service.
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(track.uri)) {
                            Intent playIntent = new Intent("cloud.torviria.muhammadayyub.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", Podcast26043.AUDIO_PLAYER_TYPE);
                            int progress = getSeekPosition();
                            playIntent.putExtra("cloud.torviria.muhammadayyub.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(track.uri, progress);
                            // The label depends on what the service is doing with this file now.
                            // If it is still streaming the same URL, STREAMING is shown even
                            // though a cached copy exists.
                            boolean isPlayingNow =
                                (audioService != null) &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming();
                            showCacheStatus(isPlayingNow ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBind(playIntent);
                        } else if (playerType == PlayMode.STREAM) {
                            Intent playIntent = new Intent("cloud.torviria.muhammadayyub.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", Podcast26043.AUDIO_PLAYER_TYPE);
                            int progress = getSeekPosition();
                            playIntent.putExtra("cloud.torviria.muhammadayyub.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(track.uri, progress);
                            boolean isPlayingNow =
                                (audioService != null) &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isLocalPlayback();
                            // The reverse case: if the service is already playing this file
                            // locally, PLAYING is shown instead of STREAMING.
                            showCacheStatus(isPlayingNow ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBind(playIntent);
                        } else {
                            // Download-first mode. The download starts only if the state allows
                            // it, the URL is non-empty and storage is mounted. Missing storage and
                            // a failed start each show a toast; a state that does not allow a
                            // download shows nothing.
                            boolean canStart = canStartDownload(track.uri);
                            if (canStart) {
                                String url = track.uri;
                                if ((url != null) && (url.length() > 0)) {
                                    if (StorageUtils.isStorageMounted()) {
                                        audioCacheService.setProgress(track.uri, getSeekPosition());
                                        boolean started = audioCacheService.download(url, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the cache service, a downloadable remote item cannot be checked
                        // or fetched, so only an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this screen's track. The cache status is set to PAUSED
     * before the PAUSE intent is sent, so the cache reports it without waiting for the service.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                String url = getCurrentUrl();
                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("cloud.torviria.muhammadayyub.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Sends the command, then binds if there is no connection yet, so that onServiceConnected
     * refreshes the seek bar. With a connection the seek bar is refreshed at once, possibly before
     * the service has acted on the command.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY)) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Applies only a positive saved position; zero leaves the bar where it is.
     */
    private void restoreSeekProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(ProgressFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Both time-label setters look the view up on first use and do nothing if the layout lacks it.
     */
    private void setTotalTimeText(String value) {
        if (timeTotalText == null)
            timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(value);
    }

    private void setCurrentTimeText(String value) {
        if (timeCurrentText == null)
            timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(value);
    }

    /**
     * Needs the current-time label to have been looked up already. The label is made visible so
     * the blink starts from a shown state.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blinker without resetting the label's visibility.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    /**
     * Position for the next play: the seek bar's progress, or 0 without a seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Sets the buttons, seek bar, blink and status from the service's current playback state. It
     * follows the STATE_CHANGED handling in AudioServiceReceiver, but sets the buttons from
     * isPlaying without checking which item the service is on.
     */
    private void updateControls() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startTimeBlink();
                String url = getCurrentUrl();
                // The cache's own state wins; PLAYING is shown only when the cache has no state
                // for the URL.
                CacheItem.CacheState cacheState = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startTimeBlink();
                String url = getCurrentUrl();
                CacheItem.CacheState cacheState = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // While preparing, buffering is shown only for downloadable tracks that are not
                // cached yet; otherwise the status text keeps its previous value.
                startTimeBlink();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri))) {
                        showStatusText(getString(R.string.buffering));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's state for url, unless it is NONE or the service is unbound, in which
     * case defaultState is returned. For example, with no cache service, resolveCacheState(url,
     * PLAYING) gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(url);
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        } else {
            return defaultState;
        }
    }

    /**
     * Turns audio service broadcasts into screen updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.muhammadayyub.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant on the handled path, since
                // valueOf throws for anything else.
                String state = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.STATE");
                int playerType = intent.getIntExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("cloud.torviria.muhammadayyub.extra.CURRENT_ITEM");
                // Broadcasts are acted on only for AUDIO_PLAYER_TYPE and only when the item sent is
                // the playlist's current item and also the item on screen. Any other state change
                // resets the seek bar and shows the play button.
                boolean isSamePlayerType = playerType == Podcast26043.AUDIO_PLAYER_TYPE;
                boolean isSamePlaylist =
                    isSamePlayerType &&
                    (playlist != null) &&
                    (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    currentItem.isSameItem(playlist.getCurrentItem());
                if (isSamePlaylist) {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startTimeBlink();
                        String url = getCurrentUrl();
                        CacheItem.CacheState cacheState = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startTimeBlink();
                        String url = getCurrentUrl();
                        CacheItem.CacheState cacheState = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only a Playing state refreshes the goto item.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoButton();

                } else {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        startTimeBlink();
                }
            } else if ("cloud.torviria.muhammadayyub.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts apply only to the shown URL. They update the bar, the label
                // and the cache's saved position, and the position defaults to 0 when the extra is
                // missing.
                String file = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILE");
                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("cloud.torviria.muhammadayyub.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        String text = ProgressFormatter.formatTime(progress);
                        setCurrentTimeText(text);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, progress);
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("cloud.torviria.muhammadayyub.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. An index equal to the shown one is
                // ignored, and -1 is passed to showTrack when the extra is missing.
                int trackIndex = intent.getIntExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast26043_Episode.this.trackIndex)
                    showTrack(trackIndex);
            } else if ("cloud.torviria.muhammadayyub.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Download events from the file downloader, applied only when the broadcast URL is the shown
     * track's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        long progressBytes = intent.getLongExtra("cloud.torviria.muhammadayyub.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.torviria.muhammadayyub.extra.TOTAL_BYTES", 0);
                        // With a known total, both the text and the bar show progress. With a
                        // total of 0, only the bytes so far are shown and the bar is left as it
                        // was.
                        if (totalBytes > 0) {
                            showStatusText(ProgressFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            showDownloadProgress(ProgressFormatter.formatBytes(progressBytes), ProgressFormatter.formatBytes(totalBytes));
                        } else {
                            showStatusText(ProgressFormatter.formatProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        // Cancel and error both hide the download bar and refresh the menu items.
                        // An error shows the message it carries if there is one, and otherwise the
                        // ERROR label.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        String message = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            showStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Cache service events for the shown URL, updating the status text, download bar and menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED event for either cache file name refreshes the menu items.
            if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
                if ((fileName != null) &&
                    (fileName.equals("audio_cache.dat") || fileName.equals("Podcast26043_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "cloud.torviria.muhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Completion and already-cached are handled alike. The bar is hidden, the menus
                // refreshed, DOWNLOADED shown, and the state stored in the cache, together with
                // the live position when the audio service is on this file.
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {

                        hideDownloadProgress();

                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        if (url != null) {
                            if (audioCacheService != null) {
                                if (playlist != null) {
                                    int position = -1;
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                                        position = audioService.getCurrentPosition();
                                    // A position of -1 means no audio service is bound or it is on
                                    // another episode, so only the status is recorded.
                                    if (position != -1) {
                                        audioCacheService.setProgressWithStatus(
                                                url, position, CacheItem.CacheState.DOWNLOADED);
                                    } else {
                                        audioCacheService.setStatus(
                                                url, CacheItem.CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.DELETED".equals(action)) {
                // Deleting the shown file shows a notice and a toast at once. 4500 ms later the
                // status line is replaced by a state taken from the audio service (PLAYING or
                // PAUSED) or else from the cache.
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Replace the "deleted" notice with the current status after a while.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed run reads the service fields as they are at that
                                    // moment, so after onStop has cleared them it skips the status
                                    // and only refreshes the menu items.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()){
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            };

                            int delayMillis = 4500;
                            handler.postDelayed(runnable, delayMillis);
                        }

                        String message = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast26043_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cache cancel shows CANCELLED and refreshes the menus, leaving the download bar
                // as it is.
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (url.equals(getCurrentUrl())) {
                        String message = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            showStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The FILE extra holds the URL here. STATUS must name a CacheState constant, since
                // valueOf throws for anything else.
                String fileName = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentUrl())) {
                        String statusName = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);
                            showCacheStatus(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Title reported for analytics; the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26043_activity_title);
    }

    /**
     * Fixed type label reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Layout holding the ViewStub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with colors picked for the toolbar; -1 keeps the previous bar color. The controls and
     * the episode header take the toolbar color. applyToolbarColor then applies the title text
     * color to icons and labels, resolving it from the theme when titleTextColor is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            themeToolBarColor = toolbarColor;

            LinearLayout bottomBar;

            bottomBar = findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(themeToolBarColor);
            }

            bottomBar = findViewById(R.id.episode_header);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(themeToolBarColor);
            }
        }

        applyToolbarColor(titleTextColor);

    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Picks the text color, tints the play and pause icons with it, and colors the time, status,
     * track and date labels. SRC_IN keeps each icon's shape and replaces its color. -1 resolves
     * the color from the toolbar_theme attribute, and when that attribute resolves to 0 the last
     * themeTextColor is kept.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeColorRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeColorRes != 0) {
                textColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeRes(this, themeColorRes));
                themeTextColor = textColor;
            }
        } else {
            themeTextColor = textColor;
        }

        ImageView icon;

        icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }

        text = findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }

        text = findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }

        text = findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(themeTextColor);
        }
    }

    /**
     * The same class-name array that onCreate scans for parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Adds an item in group 0 with order 0, so items appear in the order added, and skips ids
     * already in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Text color for the controls; applyToolbarColor replaces it once a theme or swatch color is
     * known.
     */
    private int themeTextColor = 0xdfffffff;

    /**
     * Toolbar color from the last swatch. It stays 0 until onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int themeToolBarColor;

    /**
     * Each tick shows or hides the current-time label and flips timeBlinkVisible, which makes it
     * blink; the timing is up to BlinkTimer.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Status line view, looked up lazily and cleared in onStop.
     */
    private TextView statusText;

    /**
     * Static, so one checker is shared by all instances of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}
