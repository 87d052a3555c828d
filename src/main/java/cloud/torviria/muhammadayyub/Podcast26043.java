/*
 * Runs a podcast list screen. The playlist shown in the RecyclerView is either loaded or expanded
 * by Podcast26043_PlaylistManager, or built straight from resource arrays, and playback and
 * downloads are handed to AudioService and AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * those bindings and receivers exist only between the two calls. When the audio service connects,
 * its playlist is reconciled with the activity's own, and the receivers keep the list, seek bar
 * and refresh animation in step with service and manager broadcasts. Per-track actions come from a
 * context menu whose item id carries the playlist index and whose group id names the action.
 */
package cloud.torviria.muhammadayyub;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the click listener for the player controls, the row tap listener and the context menu
 * builder. updateAdapter passes this activity three times to the PlaylistAdapter constructor, so
 * the adapter reaches all three roles through one object.
 */
public class Podcast26043
		extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemTapListener,
			PlaylistAdapter.ContextMenuHandler
{
	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Passed to showDialog and removeDialog. onCreateDialog builds an indeterminate progress
	 * dialog for this id, and onPrepareDialog starts the info fetch each time that dialog is
	 * shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// permission request codes, one per ringtone kind
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These codes double as the values held in pendingPermissionType and as the request code given
	 * to requestPermissions. onRequestPermissionsResult can therefore map the user's answer
	 * straight back to a ringtone, notification or alarm sound.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Kept outside the 1 to 3 range used for runtime permission requests, so onActivityResult can
	 * tell a return from the system write-settings screen apart from any other result.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// player type handed to the audio service
	static final int AUDIO_PLAYER_TYPE = 2;

	// static
	private static boolean cacheEnabled;
	/**
	 * Shared by every instance of this activity. isParentReachable asks it whether the parent
	 * screen is reachable for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the accent colour has not been looked up yet. onCreate fills it in once, and the
	 * share actions pass it to AppResources.getAppName when they fall back to the app name.
	 */
	int accentColor = -1;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Autostart settings, which may be specified in an
	// intent starting this activity.

	private boolean autoPlayFirst;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none. It is
	 * consumed once, by onServiceConnected or updateAdapter, whichever first sees both a playlist
	 * and a bound service, and is reset to -1 afterwards.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Replaced in three places: by the service's own instance when the service already holds a
	 * matching playlist, by PlaylistManagerReceiver when a load or expansion finishes, or by the
	 * expander in onCreate. It stays null until one of these happens.
	 */
	Playlist playlist;
	private AudioCacheControl cacheControl;
	/**
	 * Item whose info the "getting track info" dialog is fetching. onSaveInstanceState stores it
	 * as a parcelable so the fetch can be restarted after recreation. It is cleared when the info
	 * is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * -1 means no ringtone request is waiting. Otherwise it holds one of the REQUEST_* codes while
	 * the app waits for the storage permission or write-settings answer. pendingTrackIndex holds
	 * the playlist index that goes with it.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True from the moment showTrackInfo opens the dialog until its OK button or cancel clears it.
	 * It is saved across recreation, and while it is set onCreate loads the playlist with a
	 * maximum age of 0 instead of a day.
	 */
	boolean trackInfoShowing;
	/**
	 * Last text written to the track title view, kept so onSaveInstanceState can put it back after
	 * recreation.
	 */
	private String statusText;
	/**
	 * Display rotation captured at the end of onCreate. It stays -1 if no default display was
	 * returned.
	 */
	private int rotation = -1;

	// primary ui widgets
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * A single Toast is reused for repeat-mode messages, so rapid taps replace the text on screen
	 * instead of queueing several toasts.
	 */
	private Toast repeatToast = null;

	// components
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Constructed without a Looper argument, so it posts to the thread that creates the activity.
	 * showTrackInfo and the asset-info error path rely on it to update dialogs there.
	 */
	private final Handler uiHandler = new Handler();

	// context menu
	private boolean ringtoneMenu = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share actions in
	 * onContextItemSelected. The share flag also decides whether populateContextMenu adds a share
	 * entry.
	 */
	private boolean notificationMenu = false;
	private boolean alarmMenu = false;
	private boolean shareMenuEnabled = false;

	// actionbar menu
	private MenuItem refreshMenuItem;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. Otherwise
	 * it removes the item.
	 */
	private boolean shareVisible = false;

	// refresh button animation
	private boolean refreshProgressShown;
	/**
	 * refreshProgressShown records that a refresh animation was asked for before the refresh menu
	 * item existed, and refreshAvailable keeps that item in the menu. Both are saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	private boolean refreshAvailable;

	// service connection
	private boolean audioCacheBound;
	/**
	 * Set as soon as the cache service is started and a bind is requested, before the connection
	 * arrives. This stops onStart from binding twice and tells onStop that an unbind is due.
	 */
	private boolean audioCacheStarted;

	private boolean serviceBound = false;
	/**
	 * True while a bindService call is outstanding but not yet connected. onStop unbinds when
	 * either this or serviceBound is set, so a bind that never completed is still released.
	 */
	private boolean serviceBinding = false;
	/**
	 * True when the playlist comes from the PlaylistManager rather than straight from resources.
	 * It decides whether onCreate loads, onStop saves and onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;

	// track info dialog
	View trackInfoView;
	/**
	 * The track info dialog's contents are kept as plain strings so the dialog can be refilled by
	 * onPrepareDialog after recreation. showTrackInfo only fills the title, stream details and
	 * description, and it sets artist, album and year to empty strings.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
	 * reapplied by a post once the description is laid out.
	 */
	int trackInfoScrollY;
	// - info retrieval task
	InfoTask infoTask;

	// processing for retained non-config instance
	private boolean pausedForRetain;
	/**
	 * Last toolbar colour reported by onToolbarSwatchReady. A reported -1 leaves the previous
	 * value in place.
	 */
	private int toolbarColor;

	// Most recently encountered bad HTML page.
	volatile String lastBadHtml;

	// visual styles
	private int titleColor = 0xdfffffff;
	private int subtitleColor = 0xdfffffff;

	/**
	 * Reconciles playlists when the audio service connects. If the service holds a non-empty
	 * playlist that isSameAs this one, the activity adopts the service's instance so both share
	 * one current index and state. If the service holds nothing, it is given this playlist. If it
	 * holds a different non-empty playlist, neither side is changed. After that, pending autoplay
	 * runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service is read through its
			// serviceReference. The null check below guards against that returning no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// isSameAs decides whether the two playlists count as the same one, even when
					// they are different objects. Only then does the activity drop its own copy in
					// favour of the service's.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setRestoreState(true);

						// The adapter must be pointed at the adopted instance as well. Otherwise
						// rows would keep reading the discarded copy and would not show the
						// service's current track.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}

						// Back on the list, the bar catches up with the service's track.
						if (audioService.hasCurrentTrack())
						{
							updatePlayerBar();
						}
					}
				}
				else
				{
					// The service had no playlist, or an empty one, so this playlist becomes the
					// service's. A later play or next action then applies to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setRestoreState(true);
				}

				// Runs a fresh reconciliation of cache and playback status, now that the service's
				// current item is known.
				startCacheStatusTask();

				// An explicit autoplay track takes precedence over playing the first track. Both
				// flags are cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the options menu because goto_current_track is only visible once a service
			// shares this playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Hands the cache service to the playlist adapter when it connects, and takes it away again
	 * when it disconnects.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// Points the service at the shared "audio_cache.dat" file and passes the
			// activity-specific cache file name to mergeAndDelete. onStart repeats both calls when
			// the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast26043_cache.dat");

			// Playback state can only be restored when the service is playing this same playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setRestoreState(true);
			}

			// The adapter reads download and progress state through this cache control, and
			// updateAdapter hands it over again if the adapter is rebuilt later.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheControl(audioCacheService);
			}

			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Bound state and cache control are cleared on disconnection, and the adapter loses
			// its cache control.
			audioCacheBound = false;
			cacheControl = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheControl(null);
			}
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible. updatePlayerBar starts
	 * it while playback is stopped and stops it otherwise, forcing the view visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE :
								View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	// Updates the seek bar and time text once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// The position is read from the service each run. The seek bar's maximum was
					// set to the track duration by updatePlayerBar, and the text is formatted by
					// ProgressFormatter.formatTime.
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position. The seek bar is still set to that
					// value and the time text shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(ProgressFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reposts itself every 1000 ms only while the service reports
					// playing, so pausing or stopping ends the chain. updatePlayerBar removes
					// pending callbacks before running it, so two chains never run at once.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast26043.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Build pending intent that plays the indicated playlist track.
	 */

	static PendingIntent buildPendingPlayIntent(Context context,
	                                            Playlist playlist,
	                                            int trackIndex,
	                                            String title,
	                                            int requestCode)
	{
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
		// The flags are 0, so an equal PendingIntent that already exists under the same request
		// code would be reused. The download caller passes a fresh RequestCodes.next() value to
		// get a PendingIntent of its own.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Build intent to start playing the specified playlist track.
	 */

	private static Intent buildPlayIntent(Context context,
	                                      Playlist playlist,
	                                      int trackIndex,
	                                      String title)
	{
		// The intent carries the track index, the player type, the playlist id when there is one,
		// and an optional title. It also carries a PendingIntent able to load the playlist, so the
		// service can start the track even if the playlist is not in memory.
		Intent intent =
				new Intent("cloud.torviria.muhammadayyub.audio.action.PLAY", null, context,
						AudioService.class);

		intent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

		// Without a playlist, the id extra is simply left out.
		if (playlist != null)
		{
			intent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYLIST_ID",
					playlist.id);
		}

		// Have the audio service load the playlist from the
		// PlaylistManager before it starts playing.

		intent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast26043_PlaylistManager.getActionPrefix());

		// An empty or null title adds no TITLE extra.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("cloud.torviria.muhammadayyub.extra.TITLE", title);
		}

		// The load request is wrapped with its own fresh request code so it is not folded into
		// another PendingIntent aimed at the same manager.
		Intent loadIntent = Podcast26043_PlaylistManager.buildLoadIntent(context, "Podcast26043_playlist.json");
		PendingIntent pendingIntent =
				PendingIntent.getService(context, RequestCodes.next(),
						loadIntent, 0);

		intent.putExtra("cloud.torviria.muhammadayyub.extra.PLAYLIST_LOAD_INTENT",
				pendingIntent);

		return intent;
	}

	/**
	 * Describe a track.
	 */

	private String describeTrack(AudioItem audioItem)
	{
		// Builds "title (artist, album, date) uri" and wraps it in the listening_to string. For
		// example, title "Ep 1", artist "Ann", no album and a year would give "Ep 1 (Ann, <date>)
		// <uri>". With no title, only the uri is used. With neither, the listening_to text
		// receives an empty string.
		String trackText = "";

		if (audioItem != null)
		{
			String name = audioItem.title;

			if (name != null && name.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty. Inside it, entries are joined with ", " in that fixed order.
				if (haveArtist || haveAlbum || haveYear)
				{
					name += " (";
					if (haveArtist)
					{
						name += artist;
						if (haveAlbum)
						{
							name += ", " + album;
						}
						if (haveYear)
						{
							// The year string is turned into a Date by DateParser and shown as an
							// abbreviated date. Whatever DateParser returns is dereferenced here
							// without a check.
							Date date = DateParser.parse(year);
							name +=
									", "
											+ DateUtils
													.formatDateTime(this, date
															.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum)
					{
						name += album;
						if (haveYear)
						{
							Date date = DateParser.parse(year);
							name +=
									", "
											+ DateUtils
													.formatDateTime(this, date
															.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear)
					{
						Date date = DateParser.parse(year);
						name +=
								DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}

				// name is never empty on this path, because a non-empty title was required, so the
				// uri always follows a single space.
				trackText = (name.length() > 0 ? name + " " : name) + audioItem.uri;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					trackText = audioItem.uri;
				}
			}

		} // if audioItem != null

		return getString(R.string.listening_to, trackText);
	}

	/**
	 * If permission not already granted, request permission.
	 * Otherwise set the ringtone.
	 */

	private void setRingtoneWithPermission(int type, int trackItemIndex)
	{
		// Saved so the request can be completed once the user answers.

		pendingPermissionType = type;
		pendingTrackIndex = trackItemIndex;

		// Ringtones are written via external storage, so WRITE_EXTERNAL_STORAGE must be granted
		// first. If it is not, the request is parked in the pending fields and finished by
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the user first sees a confirm dialog,
			// and the system request happens only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String title = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface
						.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
					                    int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								// The request code is the stored pending type (1, 2 or 3).
								// onRequestPermissionsResult switches on it to choose the ringtone
								// kind.
								ActivityCompat
										.requestPermissions
												(
														Podcast26043.this,
														new String[]{
																Manifest
																		.permission
																		.WRITE_EXTERNAL_STORAGE},
														pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the parked request so a later
								// permission answer cannot act on it.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(title, listener, cancelListener);

				// Leave pending permission type and track index intact.
				// onRequestPermissionsResult depends on them.
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]
								{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

				// Leave pending permission type and track index intact.
				// onRequestPermissionsResult depends on them.
			}
		}
		else
		{
			// Permission is already held, so the REQUEST_* code is mapped to the matching
			// RingtoneManager type and the sound is set at once. Any other type value falls
			// through without setting anything.
			switch (type)
			{
				case REQUEST_RINGTONE:

					setRingtone(trackItemIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:

					setRingtone(trackItemIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:

					setRingtone(trackItemIndex,
							RingtoneManager.TYPE_ALARM);

					break;

			} // switch (type)

			// Cleared only on this immediate path. The request paths keep the values for the
			// permission callback.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask PlaylistManager to load the playlist.
	 */

	private void loadPlaylist(long maxAge)
	{
		// The manager service loads the saved JSON playlist, and maxAge limits how old it may be.
		// onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) or 0, and onRestart passes a
		// day. Results come back through PlaylistManagerReceiver.
		Intent i = new Intent("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.LOAD", null,
				this,
				Podcast26043_PlaylistManager.class);

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME",
				"Podcast26043_playlist.json");
		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(i);
	}

	/**
	 * Show metadata from audio item.
	 */

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// Clearing infoTask and pendingItem first marks the fetch as finished, so a later
		// onSaveInstanceState does not save the item for another fetch.
		infoTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			// The dialog work is posted to uiHandler so it runs on that handler's thread,
			// whichever thread the info task's callback uses.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Get rid of the waiting dialog.

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String source = "";

					// TrackMetadata.empty() is compared by identity. The empty instance, like
					// null, means only the item's own title is shown, with no stream details.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");

						if (metadata.getTitle().length() > 0)
						{
							// The title is the item title, a blank line, then the metadata title.
							// For example, "Show" and "Song" become "Show", an empty line, "Song".
							trackInfoTitle = audioItem.title +
									newline +
									newline +
									metadata.getTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// online is treated as a flag, and any non-zero value selects the online
						// status text. Listener counts and bitrate follow on separate lines.
						source += getString(metadata.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						source += newline +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.listenerLimit);
						source += newline +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);
						source += newline +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners);
						source += newline +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections. The scroll is reset so the new info opens at the top.
					trackInfoShoutcast = source;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the dialog - this fills it in with the new info

					trackInfoShowing = true;
					// showDialog calls onPrepareDialog for DIALOG_TRACK_INFO, which copies the
					// fields set above into the dialog's views.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Set the repeat mode and optionally show a toast about it.
	 */

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode is applied to the service, to the local playlist and to preferences, so it
		// takes effect wherever playback is running and is kept for later.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// The mode's enum name is stored under "REPEAT_MODE" in a separate named preferences file,
		// not in this activity's own preferences.
		SharedPreferences preferences = getSharedPreferences("cloud.torviria.muhammadayyub.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			// Null or empty messages show nothing. The options menu passes null, and the repeat
			// button passes a text.
			if (repeatToast == null)
			{
				repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (repeatToast != null)
			{
				repeatToast.setText(message);
				repeatToast.show();
			}
		}
	}

	private void showConfirmDialog(String title,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and branches on the button value it receives.
		// Dismissing by back or outside tap goes to cancelListener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setTitle(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * True if the cached file with this name exists on disk.
	 */

	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty. Otherwise it
		// checks the path the service builds for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String data)
	{
		// True for any non-null value different from lastBadHtml. onPrepareDialog uses this to
		// skip the stream fetch for a uri that was last reported bad.
		return data != null && !data.equals(lastBadHtml);
	}

	/**
	 * Request permission to write system settings before setting ringtones.
	 */

	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// The pending type and track are stored before the dialog appears, because
		// onActivityResult reads them once the settings screen returns.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		String title = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface
				.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,
			                    int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						// Opens the system screen where the user grants this package the right to
						// modify system settings. The result arrives under REQUEST_WRITE_SETTINGS.
						Intent settingsIntent = new Intent
								(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:cloud.torviria.muhammadayyub"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface
				.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(title, listener, cancelListener);

		// Leave pending permission type and track index intact.
		// onActivityResult depends on them.
	}

	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			// The view is looked up lazily. playTrack and onStop set it to null, so the next write
			// finds it again in the current layout.
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Tell audio service to start playing the specified playlist item.
	 */

	private void playTrack(int position)
	{
		// The playlist's current index is moved before anything else, so the list highlights the
		// track even when no item or service is available to play it.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}

		if (audioItem != null && audioService != null)
		{
			// The service gets this playlist and player type before the play intent, so
			// TRACK_INDEX refers to this playlist's items.
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setRestoreState(true);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			intent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX", position);

			if (audioCacheService != null)
			{
				// A stored progress of 0 or more is passed as SEEK_TO. For example, 42000 resumes
				// at that position, while -1 adds no extra and starts from the service's default.
				int restorePos = audioCacheService.getProgress(audioItem.uri);
				if (restorePos >= 0)
				{
					intent.putExtra
							("cloud.torviria.muhammadayyub.extra.SEEK_TO",
									restorePos);
				}
			}

			startService(intent);

			trackTitleView = null;
			// Binding happens here too if the service is not bound yet. serviceBinding marks the
			// bind as pending so onStop releases it.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Set a ringtone in the way applicable to the specified type.
	 */

	private void setRingtone(int playlistIndex, int type)
	{
		// External storage must be mounted. Otherwise a toast names the sound type, and nothing is
		// sent to SetRingtoneService.
		if (isStorageMounted())
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(playlistIndex))
				{
					audioItem = playlist.getItem(playlistIndex);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem != null)
			{
				// Live streams have no file to copy, so they are refused with a toast.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Notification and alarm sounds can be set on any device. The ringtone type needs
				// a device whose phone type is not NONE.
				if (isGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("cloud.torviria.muhammadayyub.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("cloud.torviria.muhammadayyub.SetRingtoneService.AUDIO_FOLDER",
							playlist.audioFolder);
					intent.putExtra("cloud.torviria.muhammadayyub.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}

		} // if isStorageMounted
		else
		{
			String noStorage = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type));
			Toast.makeText(this, noStorage, Toast.LENGTH_LONG).show();
		}

	}

	private String ringtoneTypeName(int type)
	{
		int nameResource;

		// Only the three RingtoneManager types used by this activity are accepted. Any other value
		// throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(type));
		}

		return getString(nameResource);
	}

	/**
	 * Get analytics event name
	 */

	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Ask PlaylistManager to expand the playlist from resources and save it.
	 */

	private void refreshPlaylist()
	{
		Intent i =
				new Intent(
						"cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Podcast26043_PlaylistManager.class
				);

		// Builds an empty manual-sort playlist with repeat OFF and hands it to the manager before
		// the EXPAND request. The service then fills it from the four resource arrays and saves it
		// as the JSON file. Completion arrives as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Podcast26043/podcast_playlist_0";
		expander.sortMode = Playlist.SortMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityName = "cloud.torviria.muhammadayyub.Podcast26043_Episode";

		Podcast26043_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast26043_track_files);

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast26043_track_titles);

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast26043_track_descriptions);

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26043_track_types);

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME",
				"Podcast26043_playlist.json");

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(i);
		// The spinner starts now, or when the menu item is created, and PlaylistManagerReceiver
		// stops it on expansion or on ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Build or update the playlist adapter, restore the list
	 * scroll position and handle autostart.
	 */

	private void updateAdapter()
	{
		// Called whenever the playlist object changes. It reuses the existing adapter when there
		// is one, so the list keeps its views and only the data is swapped.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter
					(this, this, this, playlist,
							audioCacheService);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setCacheControl(audioCacheService);
				}
			}
		}

		// The saved first-visible row is restored after every adapter update, including after each
		// refresh.
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or is paused on a different
				// playlist. A playing service, or one paused on this playlist, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when no playback was started, so it never
				// triggers twice.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isSamePlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Compute the shuffle mode to use.
	 */

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The result is fed to the expander in onCreate and refreshPlaylist, to the shuffle toggle
		// in onClick, and to the shuffle mode carried over when the manager delivers a playlist.
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scroll list to the stored visible position.
	 */

	private void restoreScrollPosition()
	{
		// Reads "listIndex" from this activity's own preferences, with 0 when it is missing.
		// saveListState writes that key.
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null)
		{
			int listIndex = state.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save list state.
	 */

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, so 0 is stored
			// instead.
			int positionFirstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (positionFirstVisible == -1)
			{
				positionFirstVisible = 0;
			}

			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor editor = state.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", positionFirstVisible);
					if (playlist != null)
					{
						// Playback state and current index are stored next to the scroll position
						// under "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playbackState.name
								());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The player bar: track title, elapsed time (kept running by progressUpdater while playing),
	 * and a blinking time while stopped.
	 */

	private void updatePlayerBar()
	{
		// audioService must be non-null here. Both callers check that first. The seek bar is
		// looked up each time because onStop sets the field to null.
		setStatusText(audioService.getNowPlayingText());
		seekBar = findViewById(R.id.seekbar);
		seekBar.setMax(audioService.getDuration());
		// Any pending progressUpdater post is removed before it runs again, so only one update
		// chain is ever scheduled.
		seekBar.removeCallbacks(progressUpdater);
		progressUpdater.run();
		if (audioService.isStopped())
		{
			blinkRunner.start();
		}
		else
		{
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Return true if the audio service exists and holds this playlist.
	 */

	private boolean isPlayingThisPlaylist()
	{
		// Several places use this test to decide whether an action goes to the service or only
		// moves the local playlist.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Return true if permission not required (< API 23)
	 * or can write now.
	 */

	private boolean canWriteSettings()
	{
		boolean can = true;

		// Before API 23 (M) no write-settings grant exists to check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can = Settings.System.canWrite(this);
		}

		return can;
	}

	/**
	 * Return true if the device is a phone or its type is unknown.
	 */

	private boolean isGsmPhone()
	{
		// Defaults to true when no TelephonyManager is available. Otherwise only PHONE_TYPE_NONE
		// returns false.
		boolean isGsm = true;

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			// TelephonyManager.PHONE_TYPE_NONE	= 0
			// TelephonyManager.PHONE_TYPE_GSM 	= 1;
			// TelephonyManager.PHONE_TYPE_CDMA = 2;
			// TelephonyManager.PHONE_TYPE_SIP	= 3;

			isGsm = telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
		}

		return isGsm;
	}

	/**
	 * True if storage is mounted, false otherwise.
	 */

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Start refresh animation now, or once the menu item exists.
	 */

	private void startRefreshAnimation()
	{
		// If the refresh item already exists, its action view becomes the progress layout and the
		// deferred flag is cleared. If not, the flag is set so onCreateOptionsMenu starts the
		// animation once the item is created.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressShown = false;
		}
		else
		{
			refreshProgressShown = true;
		}
	}

	/**
	 * Stop animating the refresh menu item.
	 */

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressShown = false;
	}

	/**
	 * Start a new task that reconciles cache status with the playlist.
	 */

	private void startCacheStatusTask()
	{
		// A new task is created on every call, and the field keeps only the latest one, which
		// onStop cancels.
		cacheStatusTask = new CacheStatusTask();

		if (cacheStatusTask != null)
		{
			cacheStatusTask.execute();
		}
	}

	/**
	 * Ask PlaylistManager to save playlist.
	 */

	private void savePlaylist()
	{
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent, because the intent carries only the file name.
		Intent i = new Intent("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.action.SAVE", null, this,
				Podcast26043_PlaylistManager.class);

		i.putExtra("cloud.torviria.muhammadayyub.PlaylistManager.extra.FILENAME",
				"Podcast26043_playlist.json");

		Podcast26043_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(i);
	}

	/**
	 * Open the episode screen for the tapped track.
	 */

	@Override
	public void onItemTapped(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast26043_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen gets the playlist through the manager's static slot, and the tapped
		// index is sent as TRACK_INDEX. The launch runs through AdManager.runAfterAd.
		Podcast26043_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterAd(this, new IntentLauncher(this, intent));
	}

	// View.OnClickListener - controls section
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			Intent intent;

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					intent =
							new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
					// Play resumes the playlist's current index, or 0 when there is no playlist.
					// The playlist and player type are set on the service first, as in playTrack.
					intent.putExtra("cloud.torviria.muhammadayyub.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra
							("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE",
									AUDIO_PLAYER_TYPE);
					startService(intent);
					analyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service is playing this playlist, the previous action goes to the
				// service. Otherwise only the local current index moves and the list is redrawn,
				// with no playback started.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as the previous button. Next with MANUAL as the advance reason only
				// moves the local index when the service is on another playlist.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				Playlist.ShuffleMode newMode;
				String toastString = "";

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastString = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastString = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
				// playlist it starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
					case OFF:

						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:

						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:

						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// ContextMenuHandler

	private static final int GROUP_ID_RINGTONE = 1;
	/**
	 * Group ids name the action of a context menu item, while its item id is the playlist index.
	 * onContextItemSelected switches on the group and reads the index back from the item id.
	 */
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AUTO = 11;
	private static final int GROUP_ID_DOWNLOAD_ONLY = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_STREAM = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND = 18;
	private static final int GROUP_ID_DELETE = 19;

	/**
	 * Populate the context menu for a playlist item.
	 */

	@Override
	public void populateContextMenu(ContextMenu menu, int contextItem)
	{
		AudioItem audioItem = null;
		boolean trackIsPlayable;

		// An invalid index or a missing playlist leaves the menu empty.
		if (playlist == null || ! playlist.isValidIndex(contextItem))
		{
			return;
		}

		trackIsPlayable = playlist != null && playlist.isValidIndex(contextItem);

		if (trackIsPlayable)
		{
			audioItem = playlist.getItem(contextItem);
		}

		// The header shows the track title, or a generic title when no item was found.
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Controls available depend on cache and playback state.

		if (audioCacheService != null)
		{
			// True only when the service holds this playlist and this row is its current item.
			// Pause, stop and rewind are offered for such a row.
			boolean isServiceTrack = false;

			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				isServiceTrack = playlist.isCurrent(contextItem);
			}

			// Remote items that are not local files and are not downloaded get download, stream
			// and playback controls. Every other item falls to the play and delete branch below.
			if (audioItem != null
					&& audioItem.isRemote()
					&& !audioItem.isLocalFile()
					&& !audioCacheService.isDownloaded(audioItem.uri))
			{

				// Download entries appear only when cacheEnabled is set and the item is not
				// already queued, downloading, downloaded or playing.
				if (cacheEnabled)
				{
					CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);

					if (status != CacheItem.CacheState.QUEUED
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING)
					{
						// Download-and-play is left out while the item is streaming, but plain
						// download is still offered.
						if (audioCacheService.getStatus(audioItem.uri) !=
								CacheItem.CacheState.STREAMING)
						{
							menu.add(GROUP_ID_DOWNLOAD_AUTO, contextItem, 0,
									R.string.audio_context_menu_download_and_play);
						}

						menu.add(GROUP_ID_DOWNLOAD_ONLY, contextItem, 0,
								R.string.audio_context_menu_download);
					}
				}

				// Cancel is offered only while a download is in progress.
				if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(GROUP_ID_CANCEL_DOWNLOAD, contextItem, 0,
							R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState streamStatus = audioCacheService.getStatus(audioItem.uri);

				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				if (streamStatus != CacheItem.CacheState.STREAMING
						&& streamStatus != CacheItem.CacheState.DOWNLOADING
						&& streamStatus != CacheItem.CacheState.DOWNLOADED
						&& streamStatus != CacheItem.CacheState.PLAYING)
				{
					menu.add(GROUP_ID_STREAM, contextItem, 0,
							R.string.audio_context_menu_stream);
				}

				if (isServiceTrack && audioService.isPlaying())
				{
					menu.add(GROUP_ID_PAUSE, contextItem, 0,
							R.string.audio_context_menu_pause);
				}

				// For the service's current track, stop is offered while playing or paused, and
				// rewind once the position is past 0. For other tracks, rewind appears only if the
				// cache holds progress above 0.
				if (isServiceTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(GROUP_ID_STOP, contextItem, 0,
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition
							() > 0)
					{
						menu.add(GROUP_ID_REWIND, contextItem,
								0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(GROUP_ID_REWIND, contextItem,
							0, R.string.audio_context_menu_rewind);
				}

			}
			else
			{
				AudioService.PlaybackState state =
						playlist.playbackState;

				// Play is offered unless this row is the service's track and the playlist state is
				// Playing.
				if (!isServiceTrack || state != AudioService.PlaybackState.Playing)
				{
					menu.add(GROUP_ID_PLAY, contextItem, 0,
							R.string.audio_context_menu_play);
				}

				if (isServiceTrack)
				{
					// playing or preparing
					if (state == AudioService.PlaybackState.Playing || state ==
							AudioService.PlaybackState.Preparing)
					{
						menu.add(GROUP_ID_PAUSE, contextItem, 0,
								R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(GROUP_ID_STOP, contextItem, 0,
								R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition
							() > 0)
					{
						menu.add(GROUP_ID_REWIND, contextItem,
								0, R.string.audio_context_menu_rewind);
					}
				} // is current playlist
				else if (audioCacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(GROUP_ID_REWIND, contextItem,
							0, R.string.audio_context_menu_rewind);
				}

				// Delete appears only for items the cache service reports as downloaded.
				if (audioItem != null &&
						audioCacheService.isDownloaded(audioItem.uri))
				{
					menu.add(GROUP_ID_DELETE, contextItem, 0,
							R.string.audio_context_menu_delete);
				}

			}

		} // if cache service != null

		if (shareMenuEnabled)
		{
			menu.add(GROUP_ID_SHARE, contextItem, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26043_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static parentChecker with the "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Result of the write settings screen.
	 */

	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		// Only the return from the write-settings screen is handled here. canWriteSettings is
		// checked again because the user may have left the screen without granting.
		if (request == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Granted, so the parked request moves on to the storage permission step in
				// setRingtoneWithPermission, which may ask the user again.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				// Make sure no ringtone settings are pending

				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index placed there by populateContextMenu. An id of -1
		// belongs to no track and goes to the superclass.
		int contextItemIndex = item.getItemId();

		if (contextItemIndex != -1)
		{
			int groupId = item.getGroupId();
			boolean logSelection = false;

			switch (groupId)
			{
				case GROUP_ID_INFO:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null)
						{
							// The item is parked in pendingItem before the progress dialog is
							// shown. onPrepareDialog reads it to choose and start the info task.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case GROUP_ID_RINGTONE:
				{
					if (ringtoneMenu)
					{
						// Setting a sound has two steps: first the write-settings grant, then the
						// storage permission. The write-settings path resumes through
						// onActivityResult.
						if (canWriteSettings())
						{
							setRingtoneWithPermission
									(REQUEST_RINGTONE, contextItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE,
									contextItemIndex);
						}
					}
				}
				break;

				case GROUP_ID_NOTIFICATION:
				{
					if (notificationMenu)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission
									(REQUEST_NOTIFICATION,
											contextItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION,
									contextItemIndex);
						}
					}
				}

				break;

				case GROUP_ID_ALARM:
				{
					if (alarmMenu)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission
									(REQUEST_ALARM,
											contextItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM,
									contextItemIndex);
						}
					}
				}

				break;

				case GROUP_ID_SHARE:
				{
					if (shareMenuEnabled)
					{
						String nowPlaying = "";

						int messageId;
						AudioItem audioItem = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(contextItemIndex);

							if (audioItem != null)
							{
								// The share text comes from describeTrack. If it is empty, the
								// listening_to text with the app name is used instead. A missing
								// item or playlist shows a toast and shares nothing.
								nowPlaying = describeTrack(audioItem);

								if (nowPlaying.length() ==
										0)
								{
									String appName = AppResources.getAppName(this,
											accentColor);
									nowPlaying = getString(R.string.listening_to, appName);
								}
							} // audioItem != null
							else
							{
								messageId = R.string.error_could_not_get_selected_item;

								Toast.makeText(this, messageId, Toast.LENGTH_LONG).
										show();
								nowPlaying = null;
							}
						}
						else
						{
							messageId = R.string.error_no_playlist;

							Toast.makeText(this, messageId, Toast.LENGTH_LONG).
									show();
							nowPlaying = null;
						}

						if (nowPlaying != null)
						{
							// Send text
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							startActivity(shareIntent);
						}

					}
				}

				break;

				case GROUP_ID_DOWNLOAD_AUTO:
				{
					AudioItem audioItem = null;
					Intent intent;

					if (playlist != null)
					{
						audioItem = playlist.getItem(contextItemIndex);

						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream())
						{
							// Each auto-download gets a fresh request code, so its play
							// PendingIntent for this track is not merged with another one.
							int requestCode = RequestCodes.next();
							String description = audioItem.title;
							PendingIntent playIntent = buildPendingPlayIntent(this, playlist,
									contextItemIndex, description, requestCode);

							if (playIntent != null)
							{
								// When the cache service is bound it is called directly. Otherwise
								// a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
								// starts it.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true,
											playIntent);
								}
								// audio cache service is not bound
								else
								{
									// The application context is used so the started download does
									// not depend on this activity.
									intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI",
											audioItem.uri);

									intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY",
											true);

									intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY_INTENT",
											playIntent);

									startService(intent);
								}

								logSelection = true;
							}
							else
							{
								String errorMsg = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case GROUP_ID_DOWNLOAD_ONLY:
				{
					AudioItem audioItem = null;
					Intent intent;

					if (playlist != null)
					{
						audioItem = playlist.getItem(contextItemIndex);

						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Download only, with no autoplay. The unbound path sends AUTOPLAY
								// false and no play intent.
								audioCacheService.download(audioItem.uri, false);
							}
							// audio cache service is not bound
							else
							{
								intent =
										new Intent(
												"cloud.torviria.muhammadayyub.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
										);
								intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("cloud.torviria.muhammadayyub.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}

				case GROUP_ID_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service. Nothing happens while it is
					// unbound.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case GROUP_ID_DELETE:
				{
					AudioItem audioItem = null;
					Intent intent;

					if (playlist != null)
					{
						audioItem = playlist.getItem(contextItemIndex);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Deleting works bound or unbound. The unbound path sends a DELETE
								// intent carrying the item's uri.
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							// audio cache service is not bound
							else
							{
								intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("cloud.torviria.muhammadayyub.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				case GROUP_ID_PLAY:
				case GROUP_ID_STREAM:
					// Play and stream both go through playTrack. The cache service decides from
					// the uri whether a local copy exists.
					playTrack(contextItemIndex);
					logSelection = true;
					break;

				case GROUP_ID_PAUSE:
				{
					// Pause only acts when the service holds this playlist and this row is its
					// current track. Otherwise the selection is ignored.
					boolean isTrackLoaded =
							audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrent(contextItemIndex);

					if (isTrackLoaded)
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setRestoreState(true);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case GROUP_ID_STOP:
				{
					boolean isTrackLoaded =
							audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrent(contextItemIndex);
					if (isTrackLoaded)
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setRestoreState(true);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case GROUP_ID_REWIND:

					if (audioService != null && playlist != null)
					{
						boolean isTrackLoaded =
								playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrent(contextItemIndex);
						boolean rewound = false;

						// For the loaded track, the service seeks to 0 and the stored progress is
						// set to 0. For any other track only the stored progress is reset, so
						// playTrack's SEEK_TO later starts it from 0.
						if (isTrackLoaded)
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;

							// Signal the player that there's a position to restore.

							audioService.setRestoreState(true);

							audioService.seekTo(0);

							// Store rewind position for this track.

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(
										playlist.getUri(contextItemIndex), 0
								);
							}
							rewound = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getUri(contextItemIndex), 0
							);
							rewound = true;
						}

						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				default:
					// Unknown groups go to the superclass, which decides whether the selection is
					// consumed.
					return super.onContextItemSelected(item);
			}

			if (logSelection)
			{
				analyticsEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		} // if contextItemIndex != -1

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The LocalBroadcastManager is fetched once here. onStart and onStop use it to register
		// and unregister the four receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26043_activity_title);

		// Set up the RecyclerView for the main part of the layout.

		this.recyclerView =
				findViewById(R.id.recycler);

		// The RecyclerView is fetched from the content layout, so that layout must already be set
		// by the time super.onCreate returns.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppResources.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;

		// Restore activity state

		if (savedInstanceState != null)
		{
			trackInfoShowing =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// A showing info dialog, or a saved pendingItem, counts as an info fetch in progress.
			// Either one makes the playlist load with a maximum age of 0.
			gettingTrackInfo = trackInfoShowing;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// When pendingItem is restored, the recreated progress dialog's onPrepareDialog starts
			// a new fetch for it.
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Only a saved non-null status is written back into the title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshProgressShown =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");

		} // if savedInstanceState != null

		// Extract extra info from intent

		Intent i = getIntent();

		// autoPlayTrack comes from the launching intent. autoPlayFirst is always reset to false
		// here.
		if (i != null)
		{
			// May be autoplaying a track
			autoPlayTrack =
					i.getIntExtra("AutoPlayTrack", -1);

			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent. The pending
		// result arrives through PlaylistManagerReceiver instead.
		if (!Podcast26043_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				refreshAvailable = true;
				// A day is the maximum age handed to the PlaylistManager. 0 is
				// passed instead when a track info dialog or fetch is being restored.
				loadPlaylist(!trackInfoShowing && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist directly from resources.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Podcast26043/podcast_playlist_0";
				// Non-expandable playlists are built synchronously from four parallel resource
				// arrays, and the ExpandState moves from BUILDING to COMPLETE.
				expander.state = Playlist.PlaylistExpander.ExpandState.BUILDING;

				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Podcast26043_track_files);
				String[] track_names = resources.getStringArray(R.array.Podcast26043_track_titles);
				String[] track_descriptions = resources.getStringArray(R.array.Podcast26043_track_descriptions);
				String[] track_types = resources.getStringArray(R.array.Podcast26043_track_types);

				// Reset state to building

				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpandState.BUILDING;

				boolean cancelled = false;

				// All four arrays must be present and the same length. Otherwise items stays null
				// and no tracks are built.
				if (files != null && track_names != null
						&& track_descriptions != null && track_types != null
						&& files.length == track_names.length
						&& files.length == track_descriptions.length
						&& files.length == track_types.length)
				{
					expander.items = new ArrayList<>(files.length);

					for (int j = 0, count = files.length; j < count; ++j)
					{
						if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
						{
							cancelled = true;
							break;
						}

						// Build a track item

						String file = files[j];
						String typeName = track_types[j];
						// Each type string must exactly name an AudioItem.TrackType constant.
						// valueOf throws IllegalArgumentException for anything else.
						AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(typeName);
						String title = track_names[j];
						String descr = track_descriptions[j];

						AudioItem.Builder builder = new AudioItem.Builder();
						builder.file = file;
						builder.title = title;
						builder.description = descr;
						builder.type = trackType;
						AudioItem item = builder.build();

						// Add the track to our playlist
						expander.items.add(item);

					}
				}

				// The timestamp is set and the state marked COMPLETE only when the loop was not
				// cancelled.
				if (!cancelled)
				{
					expander.timestamp = System.currentTimeMillis();
					expander.state =
							Playlist.PlaylistExpander.ExpandState.COMPLETE;
				}

				expander.sortMode = Playlist.SortMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityName = "cloud.torviria.muhammadayyub.Podcast26043_Episode";

				// The finished playlist goes straight to the adapter. Autoplay waits for the
				// service, because updateAdapter needs both.
				playlist = expander.build();
				updateAdapter();

			}

		}

		else
		{
			// On a fresh start during a load, whether the playlist is expandable is looked up
			// again. After recreation the saved values are kept.
			if (savedInstanceState == null)
			{
				refreshAvailable = playlistExpandable =
						Playlist.isExpandable(this);
			}

			// If expanding the playlist, show progress until it's ready.

			if (Podcast26043_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Save initial rotation.

		Display display = ((WindowManager) getSystemService
				(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The rotation is recorded when a default display is returned. It stays -1 otherwise.
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:

				// Cancelling the progress dialog cancels the running info task and clears
				// pendingItem. If no task exists yet, cancelling only dismisses the dialog.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = pd;
				break;

			case DIALOG_TRACK_INFO:

				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate
						(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder =
						new AlertDialog.Builder(this);

				AlertDialog alertDialog = dialogBuilder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
							                    int item)
							{
								// OK and cancel both clear trackInfoShowing, so the dialog is not
								// rebuilt after a later recreation.
								trackInfoShowing = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}

						})
						.create();

				dialog = alertDialog;
				break;

			default:

				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// A visible share item is pinned to the action bar with a share icon. Otherwise it is
		// removed.
		if (shareVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} // if shareVisible
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so the refresh animation can attach to it. A deferred request
		// from startRefreshAnimation is honoured here once the item exists.
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressShown)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass finishes the menu using the inflater and the true flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reload ads.
	 */

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// The info task is cancelled and the service reference dropped. The bindings themselves
		// were already released in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean success = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:

				intent = null;

				if (playlist != null && audioService != null)
				{
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrackNumber = playlist.getCurrentIndex();

					// Going to the current track requires the service to hold this playlist and a
					// current index other than -1. Otherwise a no_current_track toast is shown.
					if (isSamePlaylist && currentTrackNumber != -1)
					{
						intent = new Intent(this, Podcast26043_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackNumber);
						Podcast26043_PlaylistManager.setCurrentPlaylist(playlist);

					}
				}

				if (intent == null)
				{
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					startActivity(intent);
				}

				break;

			case R.id.stop:

				if (audioService != null)
				{
					intent =
							new Intent(audioService.getStopAction(),
									null, this, audioService
									.getClass());
					startService(intent);
				}

				break;

			case R.id.share:

			{
				String nowPlaying = "";

				// When the service has a current track, the share text is the listening_to text
				// with the now-playing text, plus the uri. A "no track" or empty now-playing text
				// leaves just the uri.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying == null || nowPlaying.length() == 0
							|| nowPlaying.equals(
							getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
					else
					{
						nowPlaying =
								getString(R.string.listening_to, nowPlaying);
					}

					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null)
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += trackInfo.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// With no service track, the playlist's current item is described instead, the
					// same way as the context-menu share.
					nowPlaying = describeTrack(playlist.getCurrentItem());
				}

				// With nothing else to say, the share text falls back to the app name.
				if (nowPlaying.length() == 0)
				{
					String appName =
							AppResources.getAppName(this, accentColor);

					nowPlaying =
							getString(R.string.listening_to, appName);
				}

				Intent shareIntent;

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);

				break;

			} // case R.id.share

			case R.id.shuffle_mode_off:

				// The shuffle items return false here, so the superclass handles them.
				success = false;
				break;

			case R.id.shuffle_mode_on:

				success = false;
				break;

			case R.id.preferences:

				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.refresh:

				// The scroll position is saved before the playlist is rebuilt, so updateAdapter
				// can return to it when the expansion arrives.
				saveListState();
				refreshPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode
							.ONE_TRACK, null);
				}
				else
				{
					success = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode
							.ALL_TRACKS, null);
				}
				else
				{
					success = false;
				}
				break;

			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode
							.OFF, null);
				}
				else
				{
					success = false;
				}
				break;

			default:

				success = false;
				break;

		} // switch item

		if (success)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback state are written on every pause. pausedForRetain is
		// reset, since onRetainCustomNonConfigurationInstance sets it only during a configuration
		// change.
		saveListState();
		pausedForRetain = false;
	}

	/**
	 * Fill in the track info dialog, or start fetching the info
	 * for the "getting track info" dialog.
	 */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every show, so dialog contents always match the current fields. The track info
		// dialog is filled only while trackInfoShowing is set and its view exists.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:

				if (trackInfoShowing && trackInfoView != null)
				{
					// Show or hide sections and fill in data

					TextView textView;
					View view;

					textView =
							trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						// An empty or missing title shows the track_has_no_title text instead of a
						// blank.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							String noTitle = getString(R.string.track_has_no_title);
							textView.setText(noTitle);
						}
					}

					view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					// Each section (artist, album, year, stream details, description) is shown
					// with its heading and divider only when its text is non-empty. Empty sections
					// collapse with GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position once layout is done.

							final ScrollView scroller =
									trackInfoView.findViewById(R.id.scrollview);

							if (scroller != null)
							{
								// The scroll is posted so it runs after the text is laid out. Run
								// earlier, it would scroll before the content has its height.
								scroller.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:

				// The item is copied to a final local so the callbacks keep it after pendingItem
				// is cleared.
				final AudioItem workItem = pendingItem;

				if (workItem != null)
				{
					// Live streams are fetched with StreamInfoTask unless their uri equals the
					// last value reported through badHtml. In that case the dialog opens at once
					// with empty metadata.
					if (workItem.type.isLiveStream())
					{
						// Fetch stream metadata unless this page was already found to be bad

						if (isNewBadHtml(workItem.uri))
						{
							InfoTask.FeedbackInterface feedback =
									new InfoTask.FeedbackInterface()
							{
								@Override
								public void updateTrackInfo(TrackMetadata metadata)
								{
									showTrackInfo(workItem, metadata);
								}

								@Override
								public void badHtml(String data)
								{
									lastBadHtml = data;
								}
							};

							// The task is kept in infoTask so the progress dialog's cancel and
							// onDestroy can stop it.
							StreamInfoTask task = new StreamInfoTask(feedback);
							infoTask = task;
							task.execute(workItem.uri);
						}
						else
						{
							showTrackInfo(workItem, TrackMetadata.empty());
						}
					}
					else
					{
						InfoTask.FeedbackInterface feedback =
								new InfoTask.FeedbackInterface()
								{
									@Override
									public void updateTrackInfo(TrackMetadata result)
									{
										showTrackInfo(workItem, result);
									}

									@Override
									public void badHtml(String data)
									{
									}
								};

						// Bundled assets are opened through an AssetFileDescriptor. Other items
						// are fetched by uri with RemoteInfoTask.
						if (workItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(feedback);
							infoTask = task;

							try
							{
								String filename = workItem.uri;
								String path = playlist.audioFolder;
								String uriString;

								// The asset path is audioFolder plus "/" plus the file. For
								// example, folder "audio" and file "a.mp3" give "audio/a.mp3". A
								// null or empty folder uses the file name alone.
								if (path == null || "".equals(path))
								{
									uriString = filename;
								}
								else
								{
									uriString = path + "/" + filename;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(uriString);
								task.execute(descriptor);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the info dialog is shown with null metadata, so only the item's
								// own fields appear.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(workItem, null);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(feedback);
							infoTask = task;
							task.execute(workItem.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed on the next loop pass.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog
										(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;

		} // case dialog ID

	} // onPrepareDialog(int, Dialog)

	/**
	 * Show "go to current track" only when this playlist has a current track.
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service holds this playlist and the playlist
		// has a current index. The same test is used when the item is selected.
		MenuItem goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);

		if (goToCurrentMenuItem != null)
		{
			boolean enable = false;

			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				int currentTrackNumber = playlist.getCurrentIndex();
				enable = isSamePlaylist && currentTrackNumber != -1;
			}

			goToCurrentMenuItem.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Process result of user decision about granting permission.
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				// An empty grantResults array counts as refused. Only a granted first entry sets
				// the sound for the stored track index.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:

				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// Reset pending ringtone settings

		pendingPermissionType = -1;
		// Pending values are cleared after every result, granted or not, so a stale request cannot
		// fire later.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed on return to this screen. The manager's last
		// status picks the route: EXPANDED expands again, SAVED reloads with a one-day maximum
		// age.
		super.onRestart();

		if (playlistExpandable)
		{
			// Expand again if the playlist was only expanded, otherwise reload it.

			AdManager.reset();
			PlaylistManagerStatus status = Podcast26043_PlaylistManager.getStatus(this);

			if (status == PlaylistManagerStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the teardown as a configuration change. onPause resets the flag.
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save activity state.
	 */

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The pending item is saved only while a fetch is pending. All track info strings are
		// saved every time so the dialog can be refilled.
		super.onSaveInstanceState(outState);

		// Keep all info needed for reconstructing dialogs

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live dialog view, and only while it is showing.
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollerView =
					trackInfoView.findViewById(R.id.scrollview);

			if (scrollerView != null)
			{
				trackInfoScrollY = scrollerView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh animation, refresh availability and expandability are restored in onCreate
		// before any menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio and cache services and listen for their broadcasts.
	 */

	@Override
	public void onStart()
	{
		super.onStart();

		// Binding uses the START action with this screen's player type. The two flags stop a
		// second bind while one is pending or active.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent i =

					new Intent(
							"cloud.torviria.muhammadayyub.audio.action.START",
							null,
							this,
							AudioService.class
					);

			i.putExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

			bindService(i, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Start and bind the audio cache service

		if (!audioCacheBound && !audioCacheStarted)
		{
			// The cache service is started as well as bound, with BIND_IMPORTANT. A started
			// service keeps running after onStop unbinds.
			audioCacheStarted = true;
			Intent intent = new Intent("cloud.torviria.muhammadayyub.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, audioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			// Already bound, for example when no onStop came between, so the shared cache file is
			// selected and the merge is repeated.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast26043_cache.dat");
		}

		// Audio cache broadcast receiver

		if (audioCacheReceiver == null)
		{
			// Each receiver is registered only when its field is null. onStop unregisters it and
			// sets the field to null, so every start registers exactly one instance.
			IntentFilter receiverFilter = new IntentFilter("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
			}
		}

		// Audio service broadcast receiver

		if (audioServiceReceiver == null)
		{
			// Playback broadcasts refresh the player bar, seek bar and list. AudioServiceReceiver
			// ignores them unless the service holds this playlist.
			IntentFilter audioFilter = new IntentFilter("cloud.torviria.muhammadayyub.broadcast.STATE_CHANGED");
			audioFilter.addAction("cloud.torviria.muhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("cloud.torviria.muhammadayyub.broadcast.POSITION_CHANGED");
			audioFilter.addAction("cloud.torviria.muhammadayyub.broadcast.TRACK_CHANGED");
			audioFilter.addAction("cloud.torviria.muhammadayyub.broadcast.ERROR");

			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
					new IntentFilter("cloud.torviria.muhammadayyub.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("cloud.torviria.muhammadayyub.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Playlist manager broadcast receiver

		if (playlistReceiver == null)
		{
			// Manager broadcasts deliver loaded or expanded playlists and expansion errors.
			IntentFilter playlistFilter = new IntentFilter("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Save state, disconnect from services and unregister receivers.
	 */

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop, so its index and modes persist, unless the
		// manager is already saving or expanding.
		if (playlistExpandable && !Podcast26043_PlaylistManager
				.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel cache status task if it's running

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Both flags are checked, so a bind that was requested but never connected is still
			// released.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCacheControl(null);
		}

		// The cache is saved before the cache service reference is dropped below, and the adapter
		// loses its cache control first.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioCacheBound || audioCacheStarted)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			// Each receiver is unregistered and its field set to null, so onStart can register a
			// fresh one.
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These view references are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
	                                    int titleTextColor)
	{
		// -1 means no colour, and it leaves the stored toolbar colour unchanged.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// audio_main must contain the recycler, seekbar, time and title views that onCreate and
		// the player bar look up.
		setContentView(R.layout.audio_main);
	}

	// Inner classes defined below here

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("cloud.torviria.muhammadayyub.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("cloud.torviria.muhammadayyub.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives playlist load, expand, save and error broadcasts
	 * from the PlaylistManager.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the manager's replies. LOADED and EXPANDED replace the playlist, NOT_LOADED
			// starts an expansion, and ERROR_EXPANDING stops the refresh animation.
			String action = intent.getAction();
			Playlist.RepeatMode lastRepeatMode;
			Playlist.ShuffleMode lastShuffleMode;
			Playlist readPlaylist;
			boolean playerWasActive = false;

			if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is swapped: the service counts as active for this
				// screen if it has no playlist or holds the same playlist.
				playerWasActive = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// The new playlist inherits the old repeat mode and the current shuffle mode, so a
				// reload does not reset the user's choices.
				lastRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				lastShuffleMode = getShuffleMode();

				readPlaylist = Podcast26043_PlaylistManager.getCurrentPlaylist();

				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved straight back. The expansion path does not save
					// here, since expansion already saves.
					savePlaylist();
					// An active player is switched to the new instance so later next and previous
					// work on the fresh items.
					if (playerWasActive)
					{
						// Replace the player's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt by expansion from resources.
				refreshPlaylist();
			}
			else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				playerWasActive = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				lastRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				lastShuffleMode = getShuffleMode();

				readPlaylist = Podcast26043_PlaylistManager.getCurrentPlaylist();

				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					if (playerWasActive)
					{
						// Replace the player's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}

				// The refresh spinner stops whether or not a playlist was read.
				stopRefreshAnimation();
			}
			else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("cloud.torviria.muhammadayyub.Podcast26043.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra
						("cloud.torviria.muhammadayyub.PlaylistManager.extra.STATUS");

				if (errorMsg != null)
				{
					// The status extra must be the name of a PlaylistManagerStatus constant, otherwise
					// valueOf throws inside the receiver.
					PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(errorMsg);

					// Only ERROR_EXPANDING changes anything, by stopping the refresh spinner.
					// Other statuses are ignored.
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}

		/**
		 * Carry the service's current track and state over to a newly read playlist,
		 * then hand the playlist to the service.
		 */

		private void syncPlaylist(Playlist p)
		{
			// Copies the service's current track and playback state onto the newly read playlist
			// p, then gives p to the service. If the service holds a playlist that is not the same
			// as p, p is neither changed nor handed over.
			if (audioService != null && p != null)
			{
				Playlist savedPlaylist = audioService.getPlaylist();

				if (savedPlaylist != null)
				{
					Playlist.checkState();

					// When the service already holds this very object, the index needs no mapping
					// and only the playback state is copied.
					if (!savedPlaylist.equals(playlist))
					{
						if (!savedPlaylist.isSameAs(p))
						{
							return;
						}

						int trackNumber = savedPlaylist.getCurrentIndex();
						// The saved index is kept only if it still points at the item the service
						// is playing. Otherwise the playing item is searched for in p.
						if (trackNumber == -1 ||
								! AudioItem.isSame(savedPlaylist.getItem(trackNumber),
										audioService.getCurrentItem()))
						{
							AudioItem playingItem = audioService.getCurrentItem();
							if (playingItem != null)
							{
								// Find the playing item in the new playlist.
								int i = -1;
								int count;
								if (p.items != null && playingItem != null)
								{
									count = p.items.size();
									for (int j = 0; j < count; ++j)
									{
										// An equal item is looked for first. If none is found,
										// p.indexOf matches by uri. For example, a playing item at
										// position 4 that moved to 2 gives index 2.
										if (playingItem.equals
												(p.items.get(j)))
										{
											i = j;
											break;
										}
									}
								}

								if (i == -1)
								{
									i = p.indexOf(playingItem.uri);
								}

								trackNumber = i;
							}
							else
							{
								trackNumber = -1;
							}
						}

						// An index that is not valid in p (-1 when nothing is found) leaves p's
						// current index unchanged.
						if (p.isValidIndex(trackNumber))
						{
							p.setCurrentIndex(trackNumber);
						}
					}

					// p gets the service's playback state whenever the service had a playlist, so
					// the list shows the right play or pause state.
					p.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(p);
				audioService.playerType = AUDIO_PLAYER_TYPE;
			}
		}
	}

	/**
	 * Receives download and cache broadcasts from the audio cache service.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String uri;
			String errorMsg;

			if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any change in a download's status redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"cloud.torviria.muhammadayyub.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOf(uri);
				}
			}
			else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.DELETED".equals(action))
			{
				uri = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					// The deletion toast appears only when the uri belongs to this playlist.
					int playlistIndex = playlist.indexOf(uri);
					// Only tell the user when the deleted file belongs to this playlist.
					if (playlistIndex != -1)
					{
						Toast.makeText(Podcast26043.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename =
						intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");

				if (filename != null)
				{
					// Only loading the shared cache file or this screen's own cache file rechecks
					// status and redraws the list.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast26043_cache.dat"))
					{
						startCacheStatusTask();

						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("cloud.torviria.muhammadayyub.AudioCache.broadcast.ERROR".equals(action))
			{
				errorMsg = intent
						.getStringExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE");

				// Cache errors with a non-empty message are shown as a long toast.
				if (errorMsg != null && errorMsg.length() > 0)
				{
					Toast.makeText(Podcast26043.this, errorMsg, Toast
							.LENGTH_LONG).show();
				}
			}
		}
	} // end class AudioCacheServiceReceiver

	/**
	 * Receives playback broadcasts from the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are dropped unless the service exists and holds this playlist, so another
			// screen's playback never drives this player bar.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			else if ("cloud.torviria.muhammadayyub.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("cloud.torviria.muhammadayyub.extra.STATE");
				intent.getIntExtra("cloud.torviria.muhammadayyub.extra.PLAYER_TYPE", 0);

				// A state change refreshes the bar, the menu and the list rows together.
				updatePlayerBar();
				// goto_current_track is shown only while this playlist has a current track.
				supportInvalidateOptionsMenu();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("cloud.torviria.muhammadayyub.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra is treated as 0. The seek bar and time text move
					// together.
					int progress = intent.getIntExtra("cloud.torviria.muhammadayyub.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);

					setCurrentTimeText(ProgressFormatter.formatTime(progress));
				}
			}
			else if ("cloud.torviria.muhammadayyub.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("cloud.torviria.muhammadayyub.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("cloud.torviria.muhammadayyub.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent
						.getStringExtra("cloud.torviria.muhammadayyub.extra.ERROR_MESSAGE");
				// Playback errors replace the track title text. onSaveInstanceState keeps that
				// text across recreation.
				if (errorMsg != null)
				{
					setStatusText(errorMsg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache status of each playlist item with the files
	 * on disk and the current playback state.
	 */

	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheStatusTask()
		{
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			// This runs on a background thread, and onStop and onDestroy null the activity's
			// service fields, so the task keeps the services it starts with. Either may be null
			// if the services are gone.
			final AudioCacheService audioCacheService = Podcast26043.this.audioCacheService;
			final AudioService audioService = Podcast26043.this.audioService;
			// Without a playlist or cache service there is nothing to reconcile, so false is
			// returned and no redraw happens.
			if (playlist == null || audioCacheService == null)
			{
				return changed;
			}

			// Items may be on external storage, so check whether it's available

			String storageState = Environment.getExternalStorageState();
			// Read-only storage still counts as mounted, since only file existence is checked.
			boolean storageMounted =
					Environment.MEDIA_MOUNTED.equals(storageState) ||
							Environment.MEDIA_MOUNTED_READ_ONLY.equals
									(storageState);
			boolean haveNetwork =
					ConnectivityCheck.isOnline();

			// Get track being played, if any

			AudioItem playingItem = null;
			boolean isCurrentPlaylist = false;
			if (audioService != null)
			{
				isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Items of another playlist are matched against AudioItem.empty() instead of the
				// service's current item.
				playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
			}

			String audioUri;
			CacheItem item;
			AudioItem audioItem;
			int n = playlist.size();

			// The loop checks isCancelled each pass, so onStop's cancel ends it between items.
			for (int i = 0; i < n && !isCancelled(); ++i)
			{
				audioItem = playlist.getItem(i);
				if (audioItem == null)
				{
					continue;
				}

				audioUri = audioItem.uri;
				boolean isCurrentTrack = audioService != null && audioItem.matches(playingItem);

				if (audioCacheService.isCached(audioUri))
				{
					item = audioCacheService.getItem(audioUri);
					// An item marked downloaded whose file is gone, or whose storage is unmounted,
					// has setRetained called with false.
					if (item.downloaded)
					{
						// Marked as downloaded: the file must still exist.

						if (!(storageMounted && cacheFileExists(item.fileName)))
						{
							audioCacheService.setRetained(audioUri, false);
							changed = true;
						}
					}
					else if (item.status == CacheItem.CacheState.DOWNLOADED)
					{
						// A DOWNLOADED status with the file present is retained. With the file
						// missing, the status is reset to NONE. Either way the list is redrawn.
						if (storageMounted && cacheFileExists(item.fileName))
						{
							audioCacheService.setRetained(audioUri, true);
						}
						else
						{
							audioCacheService.setStatus(audioUri,
									CacheItem.CacheState.NONE);
						}

						changed = true;
					}

					if (audioService != null)
					{
						CacheItem.CacheState status =
								item.status;

						// Queued remote, non-live items are downloaded again while the network is
						// up.
						if (haveNetwork && status == CacheItem.CacheState.QUEUED)
						{
							if (audioItem.isRemote() &&
									!audioItem.type.isLiveStream())
							{
								audioCacheService.download(audioItem.uri, false);
							}
						}
						else if (status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING)
						{
							// Only the track being played may show a playing status.

							if (!isCurrentPlaylist || !isCurrentTrack)
							{
								// A playing or streaming status on any track other than the
								// service's current one is reset to STOPPED.
								audioCacheService.setStatus(audioUri, CacheItem
										.CacheState.STOPPED);
								changed = true;
							}
						}
					}
				}

				// The service's current track gets STREAMING or PLAYING while playing, or PAUSED
				// while paused. A stopped service leaves its status as it was.
				if (isCurrentPlaylist && isCurrentTrack)
				{
					if (audioService.isPlaying())
					{
						if (audioService.isStreaming())
						{
							audioCacheService.setStatus(audioUri, CacheItem
									.CacheState.STREAMING);
						}
						else
						{
							audioCacheService.setStatus(audioUri, CacheItem
									.CacheState.PLAYING);
						}

						changed = true;
					}
					else if (audioService.isPaused())
					{
						audioCacheService.setStatus(audioUri, CacheItem
								.CacheState.PAUSED);
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only for a task that was not cancelled and reported a change.
			if (!isCancelled())
			{
				if (result)
				{
					RecyclerView.Adapter adapter;

					if (recyclerView != null)
					{
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}

					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
