/*
 * Shows one podcast's playlist as a list screen where the user can play, pause, stop, skip,
 * rewind, download, delete, share or inspect tracks, keeping an AudioService and an
 * AudioCacheService bound while the screen is started. In onCreate the playlist is either built at
 * once from four resource arrays or, when expandable, requested from Podcast9926_PlaylistManager,
 * which answers by broadcast; PlaylistManagerReceiver then adopts the playlist, syncs it to the
 * audio service and refreshes the adapter. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers, so
 * the two must stay paired. The receivers and helper classes read and write shared package-visible
 * fields such as playlist, audioService and audioCacheService directly. Track info is fetched
 * while progress dialog 3 is prepared and is then shown in dialog 2.
 */
package teldedor.burmeseradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast9926 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Enables the download context menu options
	 */
	private static boolean debugLogging = false;
	
	/**
	 * Theme used for the action bar and the share title
	 */
	int sharePosition = -1;
	/**
	 * Shared by every instance; onCreate passes helper.resolve(this, "list") to
	 * ActionBarHelper.setupActionBar when the action bar is set up.
	 */
	private static ThemeHelper helper = new ThemeHelper();
	
	/**
	 * Playlist play mode
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Toast displayed to show that repeat mode is changing
	 */
	private Toast toast = null;
	/**
	 * Flag indicating whether the audio service is bound to this activity
	 */
	boolean serviceBound = false;
	/**
	 * Flag indicating whether the audio service is binding to this activity
	 */
	private boolean serviceBinding = false;
	/**
	 * Indicates whether the ringtone menu option is available
	 */
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Indicates whether the notification menu option is available
	 */
	private boolean notificationMenuEnabled = false;
	/**
	 * Indicates whether the alarm menu option is available
	 */
	private boolean alarmMenuEnabled = false;
	/**
	 * Indicates whether the share menu option is available
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Indicates whether the share option is available in the options menu
	 */
	private boolean shareOptionEnabled = false;
	/**
	 * Package-visible flag that helper classes can read or set.
	 */
	boolean mediaReady = false;
	/**
	 * A Handler
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if the default display is
	 * null.
	 */
	private int rotationValue = -1;
	
	/**
	 * Set by startMetadataTask when the cache service reports that this podcast's cache file is
	 * loaded; onStop cancels it and clears it, so at most the latest task is tracked.
	 */
	MetadataLoadTask metadataTask;

	/**
	 * A ServiceConnection for the audio service
	 */
	private ServiceConnection serviceConnection = new Podcast9926$AudioServiceConnection(this);
	/**
	 * Timer built around a HandlerCallback that holds this activity.
	 */
	private PositionTimer handlerWrapper = new PositionTimer(new HandlerCallback(this));
	Runnable updateRunnable = new UpdateRunnable(this);
	/**
	 * A broadcast receiver for the audio service
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A broadcast receiver for the audio cache service
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * A broadcast receiver for the Ringtone service
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * A broadcast receiver for the PlaylistManager service
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The audio service
	 */
	AudioService audioService;
	/**
	 * Current playlist
	 */
	Playlist playlist;
	/**
	 * Cache store used by the list adapter
	 */
	AudioCacheStore listAdapterSource;
	/**
	 * The current play position in the track progress seek bar
	 */
	SeekBar seekBar;
	/**
	 * The text view that displays the elapsed time for the currently playing track
	 */
	TextView timeCurrentView;
	/**
	 * The text view that displays the status text
	 */
	private TextView trackTitleView;
	/**
	 * An image view that displays the background image
	 */
	private ImageView backgroundImage;
	/**
	 * Last text passed to setStatusText; onSaveInstanceState writes it under "StatusText" and
	 * onCreate applies it again, so an error message survives recreation even though the view is
	 * looked up again.
	 */
	private String statusText;
	/**
	 * true while the track info dialog is showing
	 */
	boolean showingTrackInfo;
	/**
	 * Offset added to list positions to get playlist indices
	 */
	private int listOffset;
	
	/**
	 * The view used by the track info dialog. This is created when onCreateDialog
	 * is called
	 */
	private View trackInfoView;
	/**
	 * The track info of the current track
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Set to the AudioItem while its track info is obtained; this also indicates that an
	 * async task is getting the track information
	 */
	AudioItem trackInfoItem;
	/**
	 * Current Y-position of the scroll view on the track info dialog
	 */
	int trackInfoScrollY;
	/**
	 * An async task that gets track info
	 */
	InfoLoaderTask trackInfoTask;
	
	/**
	 * Contains the HTML received from the last failed request for Shoutcast data (Error 7)
	 */
	volatile String lastBad7Html;
	
	/**
	 * Audio cache service
	 */
	AudioCacheService audioCacheService;
	/**
	 * true if the audio cache service is bound to this activity
	 */
	boolean audioCacheBound;
	/**
	 * true if the audio cache service is being bound to this activity
	 */
	private boolean audioCacheBinding;
	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new Podcast9926$AudioCacheConnection(this);

	/**
	 * True when the resource arrays describe an expandable playlist; it decides whether onCreate
	 * goes through the playlist manager, whether onRestart reloads and whether onStop saves. It is
	 * saved under "PlaylistIsExpandable" for recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Pending track sync task
	 */
	boolean pendingTrackSync;
	
	/**
	 * Set true in onRetainNonConfigurationInstance and false again in every onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * The refresh action item, which shows the progress indicator
	 */
	private MenuItem refreshMenuItem;
	/**
	 * true if the progress indicator should be shown once the refresh action is available
	 */
	private boolean progressPending;
	/**
	 * true if the refresh action is shown
	 */
	private boolean needRefreshAction;
	
	/**
	 * Formats a playback position for display
	 */
	static String formatTime(int position) {
		// The position is the millisecond value carried by POSITION_CHANGED broadcasts; formatting
		// is left entirely to TimeFormatter.
		return TimeFormatter.formatMillis(position);
	}
	
	/**
	 * Returns a descriptive string for the specified track
	 * @param item
	 * @return
	 */
	private String buildTrackLabel(AudioItem item) {
		// Builds "title (album, artist, date) uri" and wraps it in the listening_to string; for
		// example title "Ep 1", album "A", no artist and a date gives "Ep 1 (A, <short date>)
		// <uri>". Parts that are null or empty are left out together with their commas.
		String value;
		
		if (item != null) {
			String title = item.getTitle();
			
			// With no title the label is the URI alone, and album, artist and date are not
			// consulted.
			if (title == null || title.length() <= 0) {
				// If the item has no title, use the URL
				title = item.getUri();
				// Both branches give the same result: an empty string when the URI is null or
				// empty, otherwise the URI.
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = item.getUri();
				}
			} else {
			
				// Otherwise use the title as well as the album, artist and date fields
				// if available
				String album = item.getAlbum();
				String artist = item.getArtist();
				String date = item.getPubDate();
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The raw publication date is parsed by DateParser and reformatted as
							// an abbreviated date in the device locale, so the same item can label
							// differently on different devices.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				
				// This branch is only reached with a non-empty title, so a single space always
				// separates the title part from the URI.
				if (title.length() > 0) {
					title += " ";
				}
			
				// Append the source URL
				title += item.getUri();
			}
			
			// The final result will be "title (album, artist, date) url"
			value = title;
		} else {
			value = "";
		}
		
		// The label is always passed through the listening_to format string, so a null item still
		// yields that string with an empty argument and never null.
		return getString(R.string.listening_to, value);
	}
	
	
	/**
	 * Sets the specified track as the ringtone of the specified type
	 * 
	 * @param whichTrack The index of the track to set
	 * @param type The type. Must be one of RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
	 */
	private void setRingtoneFromItem(final int whichTrack, final int type) {
		// The checks run in a fixed order: storage mounted, playlist present, index valid, not a
		// live stream, telephony present for ringtones. Each failure shows a long toast and stops;
		// only when all pass is SetRingtoneService started, and its outcome comes back as a
		// broadcast to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is available
			if (playlist != null) {
		        // An index outside the playlist yields a null item here, so it is reported with a
		        // toast instead of throwing.
		        AudioItem item = (playlist.isValidIndex(whichTrack)) ? playlist.getItem(whichTrack) : null; 
		        if (item != null) {
		        	if (item.getTrackType().isLiveStream()) {
		        		// Can't set streams as ringtones, notification sounds, or alarms
		        		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		        	} else {
		        		// Set as ringtone, notification sound, or alarm based on type
		        		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		        		// A null TelephonyManager is treated as having radio support; only
		        		// PHONE_TYPE_NONE blocks the ringtone type, while notification and alarm
		        		// sounds are still allowed on such devices.
		        		boolean hasRadioSupport = true;
		        		if (telephony != null) {
		        			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		        				hasRadioSupport = false;
		        			}
		        		}
		        		if (!hasRadioSupport && type == RingtoneManager.TYPE_RINGTONE) {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        		} else {
		        			Intent intent = new Intent(this, SetRingtoneService.class);
		        			// The item goes into the intent as a Parcelable, so AudioItem must
		        			// implement Parcelable or this cast throws ClassCastException.
		        			intent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
		        			intent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
		        			intent.putExtra("teldedor.burmeseradio.SetRingtoneService.RINGTONE_TYPE", type);
		        			this.startService(intent);
		        		}
		        	}
		        } else {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
			} else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			 // Ringtones and notification sounds must be on external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist
	 * @param maxAgeMillis Maximum age of the saved playlist, passed to the playlist manager
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The load, save and expand requests all name the same "Podcast9926_playlist.json" file,
		// so they work on one saved copy. The manager answers with PLAYLIST_LOADED, or with
		// PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to expandPlaylist.
		// onCreate passes 0 while track info is in progress and one day (86,400,000 ms) otherwise.
		Intent intent = new Intent("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.LOAD", null, this, Podcast9926_PlaylistManager.class);
		intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast9926_playlist.json");
		intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	/**
	 * Sets the list adapter
	 * @param listView
	 */
	void updateListAdapter(ListView listView) {
		// A null list view makes the whole method a no-op, including the track sync below.
		if (listView != null) {
			// The first call creates the adapter with whatever cache service is bound at that
			// time, possibly null. Later calls swap the playlist into the existing adapter and
			// replace the cache store only when a service is bound, so a store set earlier is
			// kept.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast9926));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			// Restore the list position from the shared preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		        int listIndex = prefs.getInt("listIndex", 0);
		        int listTop = prefs.getInt("listTop", 0);

		        // Set the location of the list
		        getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// The flag is consumed only here and is cleared whether or not playback starts. Track
			// 0 starts when the service is still preparing, or when it is paused on a playlist
			// that isSamePlaylist does not match.
			if (pendingTrackSync && playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					// Start playback of the first track
					playTrack(0);
				}
				pendingTrackSync = false;
			}
		}
	}
	
	/**
	 * Clearing the task and item first marks the fetch as finished, so onSaveInstanceState stops
	 * storing "GettingTrackInfo". The display work is posted to the Handler created with the
	 * activity, so it runs on the UI thread even when this is called from a background callback.
	 */
	void showMetadata(AudioItem item, StreamMetadata info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Podcast9926$ShowMetadataRunnable(this, item, info));
		}
	}
	
	/**
	 * Fills in the track info fields from the item and its stream metadata
	 */
	void setTrackInfoFromMetadata(AudioItem item, StreamMetadata info) {
		// StreamMetadata.empty() is compared by reference, so only that instance counts as "no
		// metadata". With song title "Song" and item title "Station" the title becomes "Station",
		// two line breaks, then "Song"; the Shoutcast text is five lines: online or offline
		// (non-zero status means online), current and unique listeners, peak, maximum and bitrate.
		if (info != null && info != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those three sections
		// for any item shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Change the repeat mode and display the specified message
	 * @param mode
	 * @param message
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		// The mode goes to the service and the playlist, each only if present, and is stored under
		// "REPEAT_MODE" in the same preferences file that the repeat button in onClick reads to
		// choose the next mode. commit writes synchronously before the toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// Save it to the preferences
		SharedPreferences optionsFile = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE);
		if (optionsFile != null) { 
			SharedPreferences.Editor editor = optionsFile.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());		
				editor.commit();
			}
		}
		
		// The options menu passes a null message, so only the repeat button produces a toast. The
		// single Toast is created once and reused, so rapid taps replace its text instead of
		// queuing several toasts.
		if (message != null && message.length() > 0) {
			// Show the new repeat mode in a toast
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Returns a fixed false.
	 */
	private static boolean showsPlayerControls() {
		return false;
	}
	
	/**
	 * Returns true if the cached file for the specified URL exists
	 */
	boolean isFileCached(String url) {
		// The order of the checks means getFilePath is only asked for a non-empty URL while the
		// cache service is bound. Any other case returns false, and the file's existence is
		// checked on disk on every call.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Returns true if the HTML differs from the last failed Shoutcast response
	 */
	private boolean hasNewHtml(String html) {
		// A null argument is never new. While lastBad7Html is null, any non-null argument counts
		// as new; once it is set, only an identical string is rejected.
		return (html != null && !html.equals(lastBad7Html));
	}
	
	/**
	 * Plays the specified track
	 * @param whichTrack The track index
	 */
	private void playTrack(int whichTrack) {
		// Make sure the playlist has the correct current item
		if (playlist != null) {
			// The current index is set before the playlist is handed to the service, so the
			// service starts on the chosen track. The item itself is read from the list adapter at
			// the same position.
			playlist.setCurrentIndex(whichTrack);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(whichTrack);
		if (item != null && audioService != null) {
			// Make sure the audio service has the current playlist
			audioService.setPlaylist(playlist);
			// Playback only starts when the adapter has an item at this position and the service
			// is connected; otherwise nothing is sent and no toast appears.
			audioService.refresh();
			
			// Tell the service to start playback
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", whichTrack);
			
			// If a cache service is available, send the saved position with the intent
			if (audioCacheService != null) {
				// The saved progress is sent only when the cache reports a value of 0 or more, so
				// an item with stored progress resumes where it stopped instead of starting from
				// the beginning.
				int seekTo = audioCacheService.getProgress(item.getUri());
				if (seekTo >= 0) {
					intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
				}
			}
			
			// The service is started before it is bound. A started service keeps running after
			// onStop unbinds it, so playback continues when the screen goes away.
			startService(intent);
			
			// Clear the title view
			trackTitleView = null;
			
			// Bind the service if not already bound
			if (!serviceBound) {
				// Setting serviceBinding stops bindAudioService from binding a second time while
				// this bind is still pending.
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Hands the playlist to the audio service, keeping the service's current track
	 * if the service was playing the same playlist
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist. If the service has
		// no playlist, the new one is handed over directly. If it holds a different playlist, the
		// method returns without touching the service. Otherwise the service's current track is
		// found again in the new copy and its playback state is carried over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The static sync runs before any comparison of the two playlists.
				Playlist.sync();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's own index is kept only when it is set and still
					// points at the item the service is playing. Otherwise the item is searched
					// for in the new playlist, first as an object and then by URI; for example
					// index -1 with the playing item's URI at position 5 of the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Sets the text that displays above the list
	 * @param p Status text
	 */
	private void setStatusText(String p) {
		// The text is stored before the view lookup, so it is kept for instance state even when
		// the title view isn't in the layout. The lookup result is cached and cleared again in
		// playTrack and onStop.
		statusText = p;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(p);
		}
	}
	
	/**
	 * Returns a fixed false.
	 */
	private static boolean showsNowPlayingText() {
		return false;
	}
	
	private String getRingtoneTypeName(int type) {
		String result;
		
		// Maps the three RingtoneManager types to display strings for toasts; any other value
		// throws IllegalArgumentException. setRingtoneFromItem only asks for a name on its error
		// paths, using the type passed in from the context menu.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Returns a fixed true; the cache receiver passes it to setActive before an automatic play
	 * after a download.
	 */
	private static boolean isAutoStartEnabled() {
		return true;
	}
	
	/**
	 * PlaylistManagerReceiver applies this OFF mode to every loaded or expanded playlist, whatever
	 * "REPEAT_MODE" holds in preferences.
	 */
	private static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}
	
	/**
	 * Returns a fixed false.
	 */
	private static boolean restoresTrackPosition() {
		return false;
	}
	
	/**
	 * Asks the playlist manager service to expand the playlist from the resources
	 */
	final void expandPlaylist() {
		// The intent carries only resource ids and options, so the empty playlist shell is handed
		// to the manager through its static setCurrentPlaylist. The manager fills it from four
		// parallel arrays and saves the result to the JSON file. The reply is PLAYLIST_EXPANDED,
		// or ERROR with status ERROR_EXPANDING, and either one hides the progress indicator
		// started here.
		Intent intent = new Intent("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9926_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setId("Podcast9926/podcast_playlist_255585_215647_9926").setMode(PlaylistMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("teldedor.burmeseradio.Podcast9926_Episode").build();
		if (playlist != null) {
			Podcast9926_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9926_track_files);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9926_track_titles);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9926_track_descriptions);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9926_track_types);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast9926_playlist.json");
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// If the options menu doesn't exist yet, this only records that progress is pending,
			// and onCreateOptionsMenu shows it later.
			showProgress();
		} else {
			// When the shell can't be built, the adapter is refreshed with the playlist already
			// held, so the list still shows its old contents.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}
	
	/**
	 * Returns the shuffle mode. Currently always SEQUENTIAL
	 * @return
	 */
	final ShuffleMode getShuffleMode() {
		// This value is passed into every PlaylistBuilder here and into each playlist adopted from
		// the manager, so changing it changes shuffle for all of them.
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	
	private void savePlaylistState() {
		// Records the first visible row and the pixel offset of its top edge, which is negative
		// when that row is partly scrolled off; with no rows the offset is 0. These go to this
		// activity's private preferences, where updateListAdapter reads them back.
		int listIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int listTop = (child == null) ? 0 : child.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The playback state name and current index are stored next to the list
					// position.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}

	}
	
	/**
	 * Determines whether the audio service is playing this activity's playlist
	 * @return
	 */
	final boolean isPlayingCurrentPlaylist() {
		// The comparison uses isSamePlaylist rather than identity, so a service playing another
		// copy of this playlist counts. It is false whenever the service isn't connected, and the
		// service receiver uses it to ignore every broadcast until the connection exists.
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					isPlaying = true;
				}
			}
		}
		
		return isPlaying;
	}
	
	/**
	 * Returns an intent that may be used to share the current Podcast9926 podcast
	 * @return
	 */
	private Intent createShareIntent() {
		// Picks the message in three steps: with an active service, its now-playing text (unless
		// it equals no_track) followed by the current URI; otherwise the playlist's current item
		// through buildTrackLabel; and if both give nothing, the podcast title. For example,
		// now-playing "Song" and URI U give listening_to("Song") followed by " U".
		String msg = "";
		if (audioService != null && audioService.isActive()) {
			// Get the current track and source
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0) {
				if (!track.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, track);
				}
			}
			
			// Append the URL of the current item
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				// When the now-playing text is empty or equals no_track, the message is just the
				// URI, with no leading space.
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = buildTrackLabel(playlist.getCurrentItem());
		}
		
		if (msg.length() == 0) {
			String title = ActionBarHelper.getPodcastTitle(this, sharePosition);
			msg = getString(R.string.listening_to, title);
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, msg);
		return i;
	}
	
	/**
	 * Shows the elapsed time of the current track
	 */
	void setTimeText(String text) {
		// Looks up the view lazily like setStatusText; onStop does not clear this cached view,
		// unlike the title view and seek bar.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Displays a progress indicator
	 */
	private void showProgress() {
		// The refresh item exists only after onCreateOptionsMenu has run and kept it. Until then
		// the flag records the request, and it is saved in instance state as
		// "StartProgressWhenActionReady" so it survives recreation.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Hides the progress indicator
	 */
	final void hideProgress() {
		// The flag is cleared even when there is no menu item, so a hide that arrives before the
		// menu exists cancels a pending indicator.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Starts the metadata loading task
	 */
	private void startMetadataTask() {
		// Each call makes a new task and replaces the stored reference; onStop cancels whichever
		// task is stored at that time.
		metadataTask = new MetadataLoadTask(this);
		if (metadataTask != null) {
			metadataTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Starts the playlist manager service to save the playlist
	 */
	final void savePlaylist() {
		// The playlist is handed over through the manager's static slot before the service starts,
		// because the intent carries only the file name. The PLAYLIST_SAVED reply changes nothing
		// on this screen.
		Intent intent = new Intent("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.SAVE", null, this, Podcast9926_PlaylistManager.class);
		intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast9926_playlist.json");
		Podcast9926_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Bind the audio service if it's not already bound
	 */
	final void bindAudioService() {
		// Both flags are checked, so an existing or pending bind, including one started by
		// playTrack, is not repeated. The bind does not start the service; BIND_AUTO_CREATE keeps
		// it alive only while bound. The PLAYER_TYPE value matches the one sent with play intents
		// elsewhere in this file.
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("teldedor.burmeseradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent by this application's own services
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on, the three-argument form marks the receiver as not exported, so
		// broadcasts sent by other apps are not delivered to it. Older versions use the plain
		// registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hooks run before super, while the activity is not yet finishing.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * OnClick event handler for the previous, play, pause, stop, and next buttons,
	 * repeat mode, and shuffle mode buttons
	 */
	@Override
	public void onClick(View v) {
		// Play hands this playlist to the service first, so TRACK_INDEX refers to it; the index is
		// the playlist's current index, or 0 when there is no playlist. Pause and stop only send
		// an intent when the service is connected, and otherwise do nothing with no feedback.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Make sure the audio service has the current playlist
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
					intent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					Analytics.trackEvent("Podcast", "Play", "Podcast9926");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, prev and next are service commands.
				// Otherwise only the playlist's current index moves and the list is redrawn to
				// move the highlight; no playback starts.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				String value;
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					value = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					value = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the stored
				// preference rather than the playlist's mode. A stored name that isn't a
				// RepeatMode constant makes valueOf throw IllegalArgumentException.
				RepeatMode repeat = RepeatMode.OFF;
				SharedPreferences optionsFile = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE);
				if (optionsFile != null) {
					repeat = RepeatMode.valueOf(optionsFile.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				}

				switch (repeat) {
					case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
					case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
						
					case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
					default:
					break;
				}
			}
		}
	}
	
	/**
	 * Provides options for the selected item
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// onCreateContextMenu uses the unshifted list position as the item id, so listOffset is
		// added here to get the playlist index, and the group id selects the action. An id of -1
		// and any unknown group both go to super.
		boolean result = false;
		int which = item.getItemId();
		if (which != -1) {
			result = true;
			which += listOffset;
			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneMenuEnabled) {
						setRingtoneFromItem(which, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case 2:
					// Set as notification sound
					if (notificationMenuEnabled) {
						setRingtoneFromItem(which, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case 3:
					// Set as alarm
					if (alarmMenuEnabled) {
						setRingtoneFromItem(which, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case 4:
					// Share the selected item
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						
				        // Get the item selected for sharing
				        if (playlist != null) {
				        	AudioItem item1 = playlist.getItem(which);
				        	if (item1 != null) {
				        		shareIntent = new Intent(Intent.ACTION_SEND);
				        		String t = buildTrackLabel(item1);
				        		if (t.length() == 0) {
				        			String title = ActionBarHelper.getPodcastTitle(this, sharePosition);
				        			t = getString(R.string.listening_to, title);
				        		}
				        		shareIntent.setType("text/plain");
				        		shareIntent.putExtra(Intent.EXTRA_TEXT, t);
				        	} else {
				        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        	}
				        } else {
				        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				        }
						
				        if (shareIntent != null) {
				        	startActivity(shareIntent);
				        }
					}
					break;
					
				case 6:
					// Show track info for the selected item
			        if (playlist != null) {
			        	AudioItem item1 = playlist.getItem(which);
			        	if (item1 != null) {
			        		// The item is stored before showDialog(3), because onPrepareDialog for
			        		// the progress dialog reads trackInfoItem to decide which fetch to
			        		// start.
			        		item1.getTrackType().isLiveStream();
			        		trackInfoItem = item1;
			        		// Progress dialog, which starts getting the track info
			        		showDialog(3);
			        	}
			        }
					break;
					
				// Download the track and play it from local storage
				case 11:
			        if (playlist != null) {
			        	AudioItem item1 = playlist.getItem(which);
			        	// Download is offered only for downloadable items that aren't live
			        	// streams. Without a bound cache service the request goes out as a
			        	// DOWNLOAD intent with AUTOPLAY true. The DOWNLOADED or ALREADY_IN_CACHE
			        	// broadcast then carries that extra, and AudioCacheServiceReceiver starts
			        	// playback when the download completes.
			        	if (item1 != null && item1.isDownloadable() && !item1.getTrackType().isLiveStream()) {
				        	if (audioCacheService != null) {
				        		audioCacheService.download(item1.getUri(), false, true);
				        	} else {
				        		Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", item1.getUri());
				        		intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
				        		startService(intent);
				        	}
				        	Analytics.trackEvent("Podcast", "Play", "Podcast9926");
			        	}
					}
					break;

				case 12:
			        if (playlist != null) {
			        	AudioItem item1 = playlist.getItem(which);
			        	// Same as the download-and-play case, but with autoplay off, so the
			        	// finished download is only cached.
			        	if (item1 != null && item1.isDownloadable() && !item1.getTrackType().isLiveStream()) {
					        if (audioCacheService != null) {
					        	audioCacheService.download(item1.getUri(), false, false);
					        } else {
					        	Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        	intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", item1.getUri());
					        	intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
					        	this.startService(intent);
					        }
			        	}
					}
					break;

				case 13: {
					// Cancel works only while the cache service is bound; unlike download and
					// delete, there is no intent fallback.
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item1 = playlist.getItem(which);
							if (item1 != null) {
								audioCacheService.cancelDownload(item1.getUri());
							}
						}
					}
				}
				break;
					
				case 14:
					// Stream (14) and play (15) both go through playTrack, which sends any saved
					// progress as SEEK_TO.
					playTrack(which);
					Analytics.trackEvent("Podcast", "Play", "Podcast9926");
					break;

				case 15:
					playTrack(which);
					Analytics.trackEvent("Podcast", "Play", "Podcast9926");
					break;
					
				case 16:
					// Pause the selected track if it's playing
					if (audioService != null && playlist != null) {
						// Pause and stop apply only when the service has this playlist and the
						// selected index is its current one; for any other row the choice is
						// ignored.
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
						if (isPlaying) {
							audioService.refresh();
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 17:
					// Stop the selected track if it's playing
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
						if (isPlaying) {
							audioService.refresh();
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 18: {
					// Rewind the selected track
					if (audioService != null && playlist != null) {
						// For the playing track the service seeks to 0 and the stored progress is
						// reset. For any other track only the stored progress is reset, for
						// example from 120000 to 0, so the next playTrack sends SEEK_TO 0. The
						// list is redrawn only when something changed.
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which);
						boolean needsInvalidate = false;
						if (isPlaying) {
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(which), 0);
							}
							needsInvalidate = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(which), 0);
								needsInvalidate = true;
							}
						}
						if (needsInvalidate) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				
				case 19:
			        if (playlist != null) {
			        	AudioItem item1 = playlist.getItem(which);
			        	if (item1 != null) {
				        	if (audioCacheService != null) {
				        		// Delete goes to the bound service or falls back to a DELETE
				        		// intent. Either way, the DELETED broadcast shows a toast if the
				        		// URL belongs to this playlist.
				        		audioCacheService.deleteItem(item1.getUri());
				        	} else {
				        		Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", item1.getUri());
				        		startService(intent);
				        	}
			        	}
			        }
					break;
					
				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before any findViewById call, and the context menu is
		// registered on the list before any long press can reach onCreateContextMenu.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Analytics.init(this);

		// Get the theme used for the action bar and the share title
		if (sharePosition == -1) {
			sharePosition = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast9926");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Initialize the action bar
			ActionBarHelper.setupActionBar(actionBar, false, helper.resolve(this, "list"));
	        
	        // Set the ActionBar style and text colors
	        ActionBarHelper.applyTheme(this, actionBar, sharePosition);
		}
		
		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast9926_background_image);
		}
		boolean isGettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastBad7Html;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open track-info dialog counts as track info being active,
			// which makes the playlist load below pass 0 instead of one day.
			isGettingTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Applying the text at once puts it into the freshly inflated title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingTrackSync = false;

		// If the manager is already loading or expanding, no second request is sent; the result
		// arrives through PlaylistManagerReceiver. In that case the flags are worked out afresh
		// only when there is no saved state, and the progress indicator is shown again if an
		// expansion is running.
		if (!Podcast9926_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded asynchronously, so the adapter is set later by the
			// receiver. A fixed one is built here from the four resource arrays, and the adapter
			// is set at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9926_track_types, R.array.Podcast9926_track_files);
			if (playlistExpandable) {
				// Indicate that the refresh action should be available
				needRefreshAction = true;
				
				// Load the playlist
				loadPlaylist((showingTrackInfo || isGettingTrackInfo) ? 0 : TimeUnit.DAYS.toMillis(1));
			} else {
				playlist = new PlaylistBuilder(this).setId("Podcast9926/podcast_playlist_255585_215647_9926")
					.setTracks(this, R.array.Podcast9926_track_files, R.array.Podcast9926_track_titles, R.array.Podcast9926_track_descriptions, R.array.Podcast9926_track_types)
					.setMode(PlaylistMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setDetailActivity("teldedor.burmeseradio.Podcast9926_Episode")
					.build();
				
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9926_track_types, R.array.Podcast9926_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast9926_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Make the volume keys control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ScreenHelper.applyScreenSettings(this);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationValue = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast relies on the context menu being registered only for the list view, as done in
		// onCreate. Each item stores the unshifted position as its id, and onContextItemSelected
		// adds the offset again.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		int listOffset = this.listOffset;
		position += listOffset;
		// For an index outside the playlist no items are added, so the menu holds only what super
		// added.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Playback and cache actions need the bound cache service; without it only share can
			// appear.
			if (audioCacheService != null) {
				// Downloadable, available items not yet in the cache get the streaming set: cancel
				// while downloading, stream while the cache status is none of streaming,
				// downloading, downloaded or playing, and pause, stop or rewind from the service's
				// state. Every other item gets the play set, which follows the playlist's playback
				// state, plus delete when cached.
				if (item != null && item.isDownloadable() && !item.isUnavailable() && !audioCacheService.isCached(item.getUri())) {
					// Download options
					if (debugLogging) {
						String url = item.getUri();
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(url);
							canDownload = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					
					String url = item.getUri();
					boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					
		        	boolean canStream;
					String activeUrl = item.getUri();
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(activeUrl);
						canStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
					} else {
						canStream = false;
					}
		        	if (canStream) {
		        		menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
		        	}
		        	
		        	// playlist is known to be non-null here from the outer check.
		        	boolean isSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
		        	boolean isCurrent = isSame && playlist.isCurrentIndex(position);
		        	if (isCurrent && audioService.isPlaying()) {
		        		menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
		        	}
		        	if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
		        		menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
		        		// Rewind appears for the current track when the service position is past
		        		// 0; for any other track it appears when stored progress is above 0.
		        		if (audioService != null && audioService.getPosition() > 0) {
		        			menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
		        		}
		        	} else if (audioCacheService.getProgress(item.getUri()) > 0) {
		        		menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
		        	}
				} else {
					boolean isSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = isSame && playlist.isCurrentIndex(position); 
					PlaybackState state = playlist.getPlaybackState();
					// Play is offered unless this row is the current track and the playlist state
					// is Playing; pause needs Playing or Preparing, and stop needs any state
					// except Stopped.
					if (!isCurrent || state != PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				
					// Offer to delete the downloaded file
					if (item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			// Share is added for every valid row while shareMenuEnabled is true, whether or not
			// the cache service is bound.
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Creates the error, track info, and progress dialogs
	 * @param id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// With showDialog the platform calls this once per id and reuses the dialog, while
		// onPrepareDialog runs on every show; that is why the track-info fetch is started there
		// and not here.
		Dialog dialog;
		
		switch (id) {
		case 0:
			// Error dialog
			dialog = DialogFactory.createDialog(this);
			break;
			
		case 2:
			// Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog d = (new AlertDialog.Builder(this))
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Podcast9926$OkClickListener(this)).setOnCancelListener(new Podcast9926$TrackInfoCancelListener(this)).create();
			dialog = d;
			break;
			
		case 3: {
			// Progress dialog shown while getting track info
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new Podcast9926$ProgressCancelListener(this));
		}
		break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * Called one time to initialize the options menu for the activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With shareOptionEnabled false, the share item is removed and createShareIntent is not
		// called at this point.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
		        	actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu);
		
		// Hide the refresh option of playlists that aren't expandable
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// The hooks run before super. Cancelling the track-info task with interruption and
		// clearing the item stop a late result from being treated as pending.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService tmp = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		// Clearing both drawables drops the view's references to the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the item selected by the user
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// The offset turns the list position into a playlist index. The playlist is passed through
		// the manager's static slot because the intent carries only TRACK_INDEX.
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task, and the launch is
		// deferred through ActivityHooks.runWhenReady.
		int index = listOffset + position;
		if (index >= 0) {
	    	Intent intent = new Intent(this, Podcast9926_Episode.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.putExtra("TRACK_INDEX", index);
	    	Podcast9926_PlaylistManager.setCurrentPlaylist(playlist);
	    	ActivityHooks.runWhenReady(this, new ExpandRunnable(this, intent));
		}
		super.onListItemClick(listView, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for items handled in this switch; every other item goes to ActionBarHelper
		// and then to super, in that order.
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop the audio if it's active
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
				
		case R.id.preferences:
			// Launch the settings screen
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
			break;
			
		case R.id.refresh: {
			// The list position is saved before expansion so that updateListAdapter can restore it
			// when the expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();
				
			Analytics.trackEvent("Podcast", "Refresh", "Podcast9926");
			// Two events are sent: one labelled with this podcast and one without a label.
			Analytics.trackEvent("Podcast", "Refresh", null);

			result = true;
		}
		break;
		
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
			
		case R.id.shuffle_mode_on: {
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				// These cases leave result false, so the item goes on to ActionBarHelper and
				// super.
				result = false;
			}
			break;
				
		case R.id.shuffle_mode_off: {
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				result = false;
			}
			break;
			
		case R.id.repeat_mode_off:
			// The repeat options work only with a playlist and pass a null message, so no toast
			// appears; without a playlist result stays false and the item goes on.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
				
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
				
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			// The episode screen opens only when the service is playing this playlist and a
			// current index is set; onPrepareOptionsMenu uses the same test to decide visibility.
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaying && currentIndex != -1) {
			    	Intent i = new Intent(this, Podcast9926_Episode.class);
			    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	i.putExtra("TRACK_INDEX", currentIndex);
			    	Podcast9926_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
			
		default:
			result = false;
			break;
		}
	
		return result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the current list location and highlighted track
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		
		// The list position is saved on every pause, so returning from any other screen restores
		// it.
		savePlaylistState();
		retainingConfig = false;
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the artist, album, year, Shoutcast and description sections has a heading, a
		// divider and a text view that are shown or hidden together; a null or empty value hides
		// all three. An empty title falls back to track_has_no_title.
		if (id == 2) {
			// If we're showing track info, refresh the fields of the dialog based on
			// the track info values
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				// Title
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				View artistHeading, artistLine;
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);

				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// If no artist is available, hide all of these views
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Album
				View albumHeading, albumLine;
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// If no album is available, hide all of these views
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Year
				View yearHeading, yearLine;
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// If no year is available, hide all of these views
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				View shoutcastHeading, shoutcastLine;
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// If no Shoutcast info is available, hide all of these views
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Stream Description
				View descriptionHeading, descriptionLine;
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the runnable delays it until the scroll view has laid out
							// its new text.
							scrollView.post(new Podcast9926$ScrollToEndRunnable(this, scrollView));
						} 
					}
				} else {
					// If no description is available, hide all of these views
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The fetch starts each time the progress dialog is shown. A live stream gets a
			// Shoutcast metadata task, unless hasNewHtml rejects its URI, in which case empty
			// metadata is shown at once. An asset uses AssetInfoTask, and any other item uses
			// FileInfoTask with its URI.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (hasNewHtml(item.getUri())) {
						// Get the Shoutcast metadata
						trackInfoItem = item;
						Podcast9926$StreamMetadataCallback callback = new Podcast9926$StreamMetadataCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						// Show empty metadata
						StreamMetadata m = StreamMetadata.empty();
						showMetadata(item, m);
					}
				} else {
					// Get track info the standard way
					trackInfoItem = item;
					Podcast9926$TrackInfoCallback my = new Podcast9926$TrackInfoCallback(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(my);
						trackInfoTask = assetTask;
						try {
							String url = item.getUri();
							// Asset paths are the playlist id and the URI joined by "/", for
							// example "Podcast9926/podcast_playlist_255585_215647_9926/ep1.mp3"
							// for URI "ep1.mp3"; without an id the URI is used alone.
							String path = playlist != null ? playlist.getId() : null;
							if (path == null || "".equals(path)) {
								path = url;
							} else {
								path += "/" + url;
							}
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new FileErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(my);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// If no AudioItem was specified, clear the track info
				if (mainHandler != null) {
					// A null item, for example when the dialog is shown without a stored item,
					// clears the track info through a posted runnable and logs an analytics event.
					mainHandler.post(new NullItemRunnable(this));
				}
				
				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is worked out again each time the menu is prepared; the receiver's
		// invalidateOptionsMenu calls trigger this after a playlist arrives.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = isPlaying && currentIndex != -1;
			} else {
				visible = false;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads the playlist when returning to the activity
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists reload. An EXPANDED status expands again, a SAVED status
		// reloads with a one-day maximum age, and any other status changes nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			
			PlaylistStatus status = Podcast9926_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// The list state is only held here; onResume applies it, after the adapter work done in
		// onCreate.
		listState = state.getParcelable("listState");
	}
	
	private Parcelable listState;
	
	/**
	 * Restores the list position
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore the ListView instance state after its data adapter has loaded
		if (listState != null) {
			// Applied once and then cleared, so later resumes keep the position the user scrolled
			// to.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Runs during a configuration change, after onPause has reset the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list state and the track info
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Every key written here is read back in onCreate, except "listState", which
		// onRestoreInstanceState reads.
		super.onSaveInstanceState(state);
		
        // Save the ListView state (includes scroll position)
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		// If the user is getting track info, store the AudioItem in the bundle
		if (trackInfoItem != null) {
			// The item is stored only while a fetch is pending; finding it on restore makes
			// onCreate treat track info as active.
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		state.putString("LastBad7Html", lastBad7Html);
		
		// If the track info dialog is currently displayed, store the values on the screen
		// so that they can be retrieved when the activity is restored
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog is showing and its view exists;
		// otherwise onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Get the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// The action bar theme is applied again on each start, and the play mode is read from
		// preferences each time.
		super.onStart();

		ActivityHooks.onStart(this);

		// Apply the style to the action bar
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.applyTheme(this, actionBar, sharePosition);
		
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		bindAudioService();

		// If the audio cache service isn't bound, bind it
		if (!(audioCacheBound || audioCacheBinding)) {
			audioCacheBinding = true;
			Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so every start registers once and every stop removes it.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerAppReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Register the audio service broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Register the Ringtone service broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("teldedor.burmeseradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Register for playlist manager actions
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		// The session opened here is closed by Analytics.endSession at the end of onStop.
		Analytics.startSession(this, "Podcast");
	}
	
	/**
	 * Saves the playlist if needed, unbinds the services and unregisters the receivers
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// The save is skipped while the manager is already saving or expanding, so a second
			// write does not overlap a running one.
			if (!Podcast9926_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// The adapter's cache store is cleared before the cache service is unbound, so the list
		// doesn't query a service that is no longer connected.
		PlaylistAdapter adapter1 = (PlaylistAdapter) getListAdapter();
		if (adapter1 != null) {
			adapter1.setCacheStore((AudioCacheStore) null);
		}
		
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached view references are cleared so that the next start looks them up again; a null
		// seek bar also makes the service receiver skip position updates.
		trackTitleView = null;
		
		seekBar = null;
		
		// Hides the indicator and drops any pending progress request, so it is not shown again
		// when the menu is rebuilt.
		hideProgress();
		
		ActivityHooks.onStop(this);
		
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	/**
	 * Receives the audio cache service broadcasts
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity it was registered by; it receives broadcasts only between that
		 * activity's onStart and onStop.
		 */
		final Podcast9926 activity;
		
		public AudioCacheServiceReceiver(Podcast9926 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
			String action = intent.getAction();
			// A status change only redraws the list. DOWNLOADED and ALREADY_IN_CACHE go to the
			// final branch, DELETED and ERROR show toasts, and LOADED acts only for this podcast's
			// cache file.
			if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action)) {
					String url = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
					if (url != null && url.length() > 0 && activity.playlist != null && activity.playlist.indexOfUri(url) != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
					// Cache files of other podcasts are ignored; only "Podcast9926_cache.dat"
					// starts the metadata task and redraws the list.
					if (filename != null && filename.equals("Podcast9926_cache.dat")) {
						activity.startMetadataTask();
						BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)
						&& "teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// The file was downloaded or is already in the cache
				String url = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int index;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(url);
					} else {
						index = -1;
					}
					// Autoplay needs both a URL found in this playlist and the AUTOPLAY extra set
					// to true. The play intent goes to AudioService by class, and bindAudioService
					// then connects the screen if it isn't bound or binding already.
					if (index != -1 && intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false)) {
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setActive(isAutoStartEnabled());
						}
						Intent playIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.bindAudioService();
					}
				}
			}
		}
	}
	
	/**
	 * Receives the audio service broadcasts
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity it was registered by; every broadcast is dropped until the audio
		 * service is connected and playing this playlist.
		 */
		final Podcast9926 activity;
		
		public AudioServiceReceiver(Podcast9926 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingCurrentPlaylist()) {
				if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
					intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
					// The bar and elapsed-time text are updated together, and only while a seek
					// bar reference exists.
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeText(formatTime(position));
					} else {
						showsPlayerControls();
					}
				} else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
				} else if (!"teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)
						&& "teldedor.burmeseradio.broadcast.ERROR".equals(action)) {
					// A service error replaces the status text; a null message leaves the current
					// text in place.
					String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setStatusText(message);
					}
				}
			}
		}
	}
	
	/**
	 * Receives the playlist manager broadcasts
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity it was registered by; it adopts each playlist the manager loads or
		 * expands.
		 */
		final Podcast9926 activity;
		
		public PlaylistManagerReceiver(Podcast9926 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is false when there is no service, or when the service holds a
				// playlist that isn't this one; a service with no playlist keeps it true. Because
				// it is false whenever the service is null, the later setPlaylist call never runs
				// without a service.
				if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = false;
				}
				// Loaded playlists get the fixed default repeat mode and the current shuffle mode
				// before being synced, shown and saved back to the JSON file;
				// invalidateOptionsMenu then refreshes the refresh and current-track items.
				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlist = Podcast9926_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.savePlaylist();
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					restoresTrackPosition();
					showsPlayerControls();
					isAutoStartEnabled();
					activity.invalidateOptionsMenu();
				}
			} else if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved playlist could be loaded, the playlist is expanded from the resource
				// arrays instead.
				activity.expandPlaylist();
			} else if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = false;
				}
				// Same as the loaded case but without a save, since the expand request already
				// asked the manager to save; the progress indicator is hidden even when no
				// playlist came back.
				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlist = Podcast9926_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					isAutoStartEnabled();
					activity.invalidateOptionsMenu();
				}
				activity.hideProgress();
			} else if (!"teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must be a PlaylistStatus constant or valueOf throws
				// IllegalArgumentException; only ERROR_EXPANDING hides the progress indicator.
				String statusName = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives the ringtone service broadcasts
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity it was registered by, for as long as the receiver stays registered
		 * between onStart and onStop.
		 */
		final Podcast9926 activity;
		
		public SetRingtoneReceiver(Podcast9926 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"teldedor.burmeseradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
