/*
 * Shows one podcast's episode list and lets the user play, pause, stop, rewind, stream, download,
 * delete, share or set tracks as ringtones, and view track info. onStart binds the audio player
 * service and the audio cache service and registers four broadcast receivers; onStop saves the
 * playlist when it is expandable and undoes the bindings and registrations. The playlist is either
 * built directly from resource arrays or requested from the podcast's playlist manager service.
 * The manager's load and expand broadcasts replace the playlist field, hand it to the player
 * through syncServicePlaylist and rebind the list adapter. Track info is fetched behind a progress
 * dialog whose prepare step starts a background task; its text fields and the list scroll position
 * are saved so they survive recreation.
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
import java.util.Date;

/**
 * Acts as the click listener for the transport and mode controls, and onClick dispatches on the
 * view id. Row taps, long-press menus and options-menu items arrive through the list activity
 * callbacks below.
 */
public class Podcast12477 extends SherlockListActivity implements View.OnClickListener
{
	/** 
	 *  The dialog ID for showing the track info dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Whether to show an item for initiating a download.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Its resolve(this, "list") result is passed to the action bar setup in onCreate.
	 */
	private static ThemeHelper analyticsNames = new ThemeHelper();

	/**
	 * Stays -1 until onCreate resolves it from this activity's class name. After that it selects
	 * the action bar theme in onCreate and onStart, and the podcast title used as the fallback
	 * share text.
	 */
	int themeIndex = -1;

	/** The play mode user preference. */
	private PlayMode playerType = PlayMode.STREAM;

	/** Pops up a small message. */
	private Toast toast = null;

	/** Our connection to the player service. */
	private ServiceConnection playerConnection = new PlayerConnection(this);

	/** Whether we are connected to the player service. */
	boolean serviceBound = false;

	/** Whether we are in the process of connecting to the player service. */
	private boolean bindPending = false;

	/** Our connection to the cache service. */
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/** Whether we are connected to the cache service. */
	boolean cacheBound = false;

	/** Whether we are in the process of connecting to the cache service. */
	private boolean cacheBindRequested = false;

	/**
	 * Stays false in this class, so onContextItemSelected ignores the ringtone action; the
	 * notification and alarm flags below behave the same way.
	 */
	private boolean canSetRingtone = false;

	private boolean canSetNotification = false;

	private boolean canSetAlarm = false;

	/**
	 * Gates both adding the share entry to each row's context menu and acting on it.
	 */
	private boolean canShare = true;

	/**
	 * While false, onCreateOptionsMenu removes the share action item instead of attaching a share
	 * intent provider.
	 */
	private boolean showShareAction = false;

	boolean expandPending = false;

	/** The saved View state for the audio list. */
	private Parcelable savedListState;

	/**
	 * The playlist expansion action item which we have to save a reference to
	 * because it can be null on startup.
	 */
	private MenuItem refreshMenuItem;

	/** Whether to show an animated indicator once the refresh action item exists. */
	private boolean progressPending;

	/** Whether the refresh action is shown in the options menu. */
	private boolean refreshNeeded;

	/** Set while a non-configuration instance is being retained. */
	private boolean retainingInstance;

	/** The title of the currently selected item. */
	private TextView titleView;

	/**
	 * The state to restore in the player control box.
	 */
	private String statusText;

	/** Whether the activity is currently showing Track Info. */
	boolean showingTrackInfo;

	/** The item whose track info is being loaded. */
	AudioItem trackInfoItem;
	/**
	 * These text fields feed the rows of the track info dialog in onPrepareDialog, and a null or
	 * empty value hides that row. setStreamTrackInfo fills them for streams, and they are saved
	 * and restored through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The current track info loading task being executed. */
	InfoLoaderTask pendingTask;
	/** The last stream location whose metadata was requested. */
	volatile String lastMetadataHtml;
	/** The scroll position of the track info dialog. */
	int trackInfoScrollY;
	/** The view of the track info dialog. */
	private View trackInfoView;
	/** The currently running track info task. */
	TrackInfoLoader trackInfoTask;

	/** The set of actual audio files. */
	Playlist playlist;

	/** Background service to make sure audio keeps playing. */
	AudioService audioService;

	/** Background service used to download audio files. */
	AudioCacheService audioCacheService;

	AudioCacheStore itemListener;

	/**
	 * The offset to add to the list index when calling the playlist list
	 * adapter.
	 */
	private int trackOffset;

	/** Handler for posting runnables back to the UI thread. */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Each receiver is created and registered in onStart only while it is null, then unregistered
	 * and reset to null in onStop. At most one instance of each is registered at a time.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Moved by POSITION_CHANGED broadcasts in AudioServiceReceiver when non-null; reset to null in
	 * onStop.
	 */
	SeekBar seekBar;

	private PositionTimer progressUpdater = new PositionTimer(new PositionUpdateTask(this));

	/** Task used for periodically refreshing the playlist item layout. */
	Runnable listRefresher = new UpdateRunnable(this);

	/**
	 * Looked up lazily by setTimeCurrentText on first use.
	 */
	TextView timeCurrentView;

	/** Set when playback has to be restarted once the list adapter is updated. */
	boolean pendingPlaybackSync;

	/**
	 * Holds the background drawable set in onCreate; onDestroy clears its drawables and drops the
	 * reference.
	 */
	private ImageView backgroundImage;
	/**
	 * Whether the resource arrays describe a playlist the playlist manager must expand. It decides
	 * whether onCreate loads or builds the playlist, whether onStop saves it, whether onRestart
	 * reloads it and whether the refresh action appears.
	 */
	private boolean playlistExpandable;

	/**
	 * Shared preferences file holding REPEAT_MODE. It is separate from getPreferences, which keeps
	 * the list scroll position and playback state.
	 */
	private static final String prefsName = "teldedor.burmeseradio.SoundBoardActivity";
	/**
	 * Managed dialog ids. onCreateDialog and onPrepareDialog switch on these values, so they must
	 * stay distinct from each other and from TRACK_INFO_DIALOG.
	 */
	private static final int PROGRESS_DIALOG = 0;

	static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Context menu group ids. onCreateContextMenu adds entries under these groups with the row
	 * position as item id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int MENU_GROUP_COPY_TO_RINGTONES = 1;
	private static final int MENU_GROUP_COPY_TO_NOTIFICATIONS = 2;
	private static final int MENU_GROUP_COPY_TO_ALARMS = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_AUDIO_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Formats the given track's title with its artist, album and date
	 * fields.
	 * 
	 * @param item The track.
	 * @return The formatted text.
	 */
	private String describeItem(final AudioItem item)
	{
		// Builds "title (artist, album, date) uri" and wraps it in the listening_to format string.
		// Each part inside the parentheses appears only when non-empty, separated by commas, and
		// the parentheses appear only when at least one part does. For example, title "Ep 1" with
		// no artist, album "Talks" and a publication date gives "Ep 1 (Talks, <short date>) "
		// followed by the uri. A null item leaves the inner text empty.
		String result = "";

		if (item != null)
		{
			final String title = item.getTitle();

			if (title != null && title.length() > 0)
			{
				boolean gotArtist;
				boolean gotAlbum;
				boolean gotYear;
				result = title;							

				final String artist = item.getArtist();
				gotArtist = artist != null && artist.length() > 0;
				final String album = item.getAlbum();
				gotAlbum = album != null && album.length() > 0;
				final String year = item.getPubDate();
				gotYear = year != null && year.length() > 0;

				if (gotArtist || gotAlbum || gotYear)
				{
					result = result + " (";

					if (gotArtist)
					{
						result = result + artist;

						if (gotAlbum)
						{
							result = result + ", " + album;
						}

						if (gotYear)
						{
							// The publication date string is parsed and shown as an abbreviated
							// date without the time of day. The same conversion repeats in the
							// album-only and date-only branches.
							final Date date = DateParser.parse(year);
							final long time = date.getTime();
							final String dateText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
							result = result + ", " + dateText;
						}
					}
					else if (gotAlbum)
					{
						result = result + album;

						if (gotYear)
						{
							final Date date = DateParser.parse(year);
							final long time = date.getTime();
							final String dateText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
							result = result + ", " + dateText;
						}
					}
					else if (gotYear)
					{
						final Date date = DateParser.parse(year);
						final long time = date.getTime();
						final String dateText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						result = result + dateText;
					}

					result = result + ")";
				}

				// The title is non-empty in this branch, so a single space always separates the
				// description from the uri.
				if (result.length() > 0)
				{
					result = result + " ";
				}

				final String uri = item.getUri();
				result = result + uri;
			}
			else
			{
				// Without a title only the uri is used, and only when it is non-empty; otherwise
				// the inner text stays empty.
				final String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					result = result + item.getUri();
				}
			}

		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Asks the ringtone service to set the given playlist item as a ringtone,
	 * notification or alarm sound.
	 * 
	 * @param which The position of the audio item in the playlist.
	 * @param ringtoneType One of the RingtoneManager type constants.
	 */
	private void setAsSound(final int which, final int ringtoneType)
	{
		// Tell the user we don't have write access if we don't.

		String extState = Environment.getExternalStorageState();

		// The checks run in order, and the first one that fails shows a long toast and stops.
		// External storage must be mounted, a playlist must exist, the index must be valid, the
		// track must not be a live stream, and a ringtone needs a device with telephony.
		if (!Environment.MEDIA_MOUNTED.equals(extState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			// An out-of-range index becomes null here rather than reaching getItem.
			AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;

			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else if (item.getTrackType().isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
			}
			else
			{
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				boolean isTelephony;
				// The device counts as a phone unless the telephony manager exists and reports
				// PHONE_TYPE_NONE, so a null manager still counts as telephony.
				isTelephony = !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

				// Only the ringtone type needs telephony; notification and alarm sounds go ahead
				// on devices without it.
				if (!isTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// SetRingtoneService does the work and receives the item, the playlist id as
					// its folder and the ringtone type. SetRingtoneReceiver listens for its
					// RINGTONE_SET and ERROR broadcasts.
					Intent startIntent = new Intent(this, SetRingtoneService.class);
					startIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_ITEM", item);
					startIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
					startIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(startIntent);
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to load this podcast's saved playlist file, passing maxAge
	 * in milliseconds. onCreate passes 0 when restoring track info state and one day otherwise.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent;
		intent = new Intent("teldedor.burmeseradio.Podcast12477.PlaylistManager.action.LOAD", null, this,
				Podcast12477_PlaylistManager.class);
		intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast12477_playlist.json");
		intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list: a new PlaylistAdapter on first use, otherwise the
	 * existing adapter gets the new playlist and, when bound, the cache store. It then restores
	 * the scroll position written by saveListState and, if a playback sync is pending, may restart
	 * playback. Does nothing for a null list.
	 */
	void updateListAdapter(ListView list)
	{
		int index;
		int top;
		SharedPreferences prefs;

		if (list != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12477));
			}
			else
			{
				// If the adapter is already set, try to just set its playlist to the current one.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						// When the cache service is not bound, the adapter keeps whatever store it
						// had; onStop sets that to null.
						adapter.setCacheStore(audioCacheService);
					}
				}
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults of 0 and 0 put the first row at the top when nothing has been saved
				// yet.
				index = prefs.getInt("listIndex", 0);
				top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// pendingPlaybackSync is a one-shot flag: it is cleared after this check whether or
			// not playback starts.
			if (pendingPlaybackSync && playlist != null && audioService != null)
			{
				boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 

				// Plays the first track when the service is still preparing, or is paused while
				// holding another playlist. In every other state the service is left alone.
				if (audioService.isPreparing() || (audioService.isPaused() && !playingFromPlaylist))
				{
					playTrack(0);
				}

				pendingPlaybackSync = false;
			}
		}
	}

	/**
	 * Clears the in-flight task and item so the request counts as finished. It then posts
	 * PlaylistPostTask through the handler, so the follow-up with the item and metadata runs on
	 * the UI thread that created the handler.
	 */
	void showMetadata(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new PlaylistPostTask(this, item, metadata));
		}
	}

	/**
	 * Fills the track info fields from the item and the stream's metadata.
	 */
	void setStreamTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// StreamMetadata.empty() is compared by identity, so only that shared instance or null
		// counts as no metadata. With a song title, the dialog title becomes the item title, a
		// blank line and the song, for example "Radio" then "Song A". The status line reads online
		// when getStatus() is non-zero, followed by listener counts and the bitrate on separate
		// lines.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			final String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Stream tracks never show artist, album or year rows, because onPrepareDialog hides rows
		// whose text is empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the repeat mode to the service and the playlist when present, stores its enum name
	 * under REPEAT_MODE for onClick to cycle from, and shows toastText if non-empty. One Toast is
	 * created lazily and reused, so new text replaces the previous text instead of queuing another
	 * toast. The options menu passes null to change the mode silently.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next repeat tap in onClick reads the value
				// just stored.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Whether the downloaded file for the given location exists.
	 */
	boolean isDownloadedFileAvailable(final String uri)
	{
		// False when the cache service is not bound or the uri is null or empty. Otherwise it
		// checks the file at the path the cache service maps the uri to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null location is never new. Any other location is new unless it equals the last requested
	 * one, in which case onPrepareDialog shows empty metadata instead of fetching.
	 */
	boolean isNewMetadata(final String metadataHtml)
	{
		return metadataHtml != null && !metadataHtml.equals(lastMetadataHtml);
	}

	/**
	 * Makes position the playlist's current index, then sends the service the play action for it.
	 * The item comes from the list adapter, so an adapter must be set. Nothing is sent when the
	 * adapter returns null or the player service is not connected.
	 */
	void playTrack(final int position)
	{
		final AudioItem item;

		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		item = (AudioItem) getListAdapter().getItem(position);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast12477.this, audioService.getClass());
			intent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", position);

			if (audioCacheService != null)
			{
				// A negative progress means no saved position. Zero or more is passed as SEEK_TO,
				// so the track resumes where it was left; for example, progress 90000 resumes at
				// 90000.
				final int seekTo = audioCacheService.getProgress(item.getUri());

				if (seekTo >= 0)
				{
					intent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);
			// Forces setStatusText to look up the title view again.
			titleView = null;

			// Binds with the same play intent when not yet bound. Setting bindPending first stops
			// bindAudioService from issuing a second bind before the connection arrives.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * service's current track and play state where it plays from the same
	 * list.
	 */
	void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's place in it. With no
		// service playlist, the list is handed over directly. If the service plays a different
		// playlist, the method returns without changes. If the service's playlist is not identical
		// to the activity's, the index carried over is the service list's current index when that
		// still points at the service's current item. Otherwise it is that item's position in
		// newPlaylist, found by item and then by uri. For example, index 3 with a matching item
		// carries 3, while a mismatch that finds the item at 5 carries 5.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.sync();

				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied whenever the service had a playlist,
				// including when the index step was skipped.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Keeps the text so onSaveInstanceState can store it, then shows it in the track title view,
	 * found lazily. When the layout has no such view, the text is only stored.
	 */
	void setStatusText(final String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{

			titleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException; setAsSound only passes these three.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		String result;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Starts an expansion of the playlist from the resource arrays. First, an empty playlist shell
	 * is published through the manager's current-playlist slot: this podcast's id, manual mode,
	 * the current shuffle mode, repeat off and the episode screen as detail activity. Then the
	 * EXPAND intent goes out, asking the manager to save after expanding. The refresh indicator
	 * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING. If the builder
	 * yields null, a toast appears and the list is rebound to the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent;

		intent = new Intent("teldedor.burmeseradio.Podcast12477.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12477_PlaylistManager.class);
		final Playlist list = new PlaylistBuilder(this).setId("Podcast12477/podcast_playlist_255585_215647_12477")
				.setMode(PlaylistMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("teldedor.burmeseradio.Podcast12477_Episode").build();

		if (list != null)
		{
			Podcast12477_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12477_track_files);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12477_track_titles);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12477_track_descriptions);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12477_track_types);
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast12477_playlist.json");
			intent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Shuffle mode applied when building, loading or expanding the playlist, and the base of the
	 * shuffle toggle in onClick. SEQUENTIAL is the value returned.
	 */
	final ShuffleMode getShuffleMode()
	{
		ShuffleMode result = ShuffleMode.SEQUENTIAL;

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Saves the first visible row and its top offset in pixels. A row partly scrolled out of view
	 * has a negative top, so row 7 with 12 pixels hidden saves 7 and -12, which
	 * setSelectionFromTop in updateListAdapter restores. An empty list saves a top of 0. With a
	 * playlist, its playback state name and current index are saved too.
	 */
	private void saveListState()
	{
		final int index = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int top = (v == null) ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);

				if (playlist != null)
				{
					edit.putString("playerState", playlist.getPlaybackState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * True only when the player service is connected and holds the same playlist as this activity.
	 * The transport buttons and AudioServiceReceiver use it to decide whether the service acts on
	 * this list.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the plain-text share intent from the first text available. That is the active
	 * service's now-playing title plus its current item's uri, then a description of the
	 * playlist's current item, then "listening to" the podcast title. The no_track placeholder
	 * title is skipped, so an active service with no title but a current item shares just that
	 * uri.
	 */
	private Intent createShareIntent()
	{
		String text = "";
		final AudioItem item;

		if (audioService != null && audioService.isActive())
		{
			final String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}

			item = audioService.getCurrentItem();

			if (item != null)
			{
				if (text.length() > 0)
				{
					text = text + " ";
				}

				text = text + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			item = playlist.getCurrentItem();
			text = describeItem(item);
		}

		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeIndex));
		}

		final Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, text);

		return result;
	}

	/**
	 * Looks the time view up once and reuses it; layouts without it ignore the text.
	 */
	void setTimeCurrentText(final String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The refresh menu item exists only after onCreateOptionsMenu runs, so an earlier request is
	 * remembered in progressPending and applied there. The flag is also saved in instance state.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			// We'll start the progress indicator when we find the button.
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending as well, so a menu created later does not restart the indicator.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Runs a new TrackInfoLoader. It is called when this podcast's cache file is loaded, and
	 * onStop cancels the running one.
	 */
	void startTrackInfoLoader()
	{
		trackInfoTask = new TrackInfoLoader(this);

		if (trackInfoTask != null)
		{
			trackInfoTask.execute();
		}
	}

	/**
	 * The playlist is published to the manager's current-playlist slot before the SAVE intent is
	 * sent; the intent itself carries only the file name.
	 */
	final void savePlaylist()
	{
		Intent serviceIntent;

		serviceIntent = new Intent("teldedor.burmeseradio.Podcast12477.PlaylistManager.action.SAVE", null, this,
				Podcast12477_PlaylistManager.class);
		serviceIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast12477_playlist.json");
		Podcast12477_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Binds the player service once: the guard skips the call while a bind is pending or
	 * established, and onStop resets both flags after unbinding. BIND_AUTO_CREATE creates the
	 * service if it is not running.
	 */
	final void bindAudioService()
	{
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			final Intent startIntent = new Intent("teldedor.burmeseradio.audio.action.START", null, Podcast12477.this,
					AudioService.class);
			startIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Not used.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The activity hooks run before the default handling finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop need a connected player service and do
	 * nothing without one. Previous and next go to the service when it plays this playlist.
	 * Otherwise they only move this playlist's current index and redraw the rows without starting
	 * playback, or show a toast when there is no playlist.
	 */
	@Override
	public void onClick(final View v)
	{
		// Handle main audio control commands.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before play, so the track index refers to
					// it; without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, Podcast12477.this,
							audioService.getClass());
					startIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX",
							playlist == null ? 0 : playlist.getCurrentIndex());
					startIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					Analytics.trackEvent("Podcast", "Play", "Podcast12477");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast12477.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12477.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
						final Intent rewindIntent = new Intent(audioService.getRewindAction(), null, Podcast12477.this, audioService.getClass());
						startService(rewindIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
						final Intent skipIntent = new Intent(audioService.getSkipAction(), null, Podcast12477.this, audioService.getClass());
						startService(skipIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(TrackAdvance.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Computes the opposite of the current shuffle mode and its toast text.
				final ShuffleMode shuffle = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
						ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;

				final String toastText = (shuffle == ShuffleMode.SHUFFLE) ?
						getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// The stored mode cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
				// example, a stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
				// toast. valueOf expects an enum name, which is what setRepeatMode stores; with
				// nothing stored, the cycle starts from OFF.
				final RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences(prefsName, MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));

				// Toggle different repeat modes for songs and albums.
				switch (repeat)
				{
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
					// No other values allowed.
					break;
				}
			}
		}
	}

	/**
	 * Runs the action chosen in a row's context menu. Any known group marks the selection handled
	 * even when its guard fails, so it is not passed on. Unknown groups and item id -1 go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		int itemIndex = item.getItemId();

		// An item ID of -1 is passed on to the base class.
		if (itemIndex != -1)
		{
			// Item ids carry the adapter position given in onCreateContextMenu, so adding
			// trackOffset yields the playlist index; with an offset of 0, row 4 is track 4.
			itemIndex += trackOffset;
			int groupId = item.getGroupId();
			switch (groupId)
			{
			case MENU_GROUP_SHARE:
				if (canShare)
				{
					if (playlist != null)
					{
						// There is no index check here, because the menu is only built for rows
						// whose position is a valid playlist index.
						final AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null)
						{
							String text = describeItem(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case MENU_GROUP_COPY_TO_RINGTONES:
				if (canSetRingtone)
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_COPY_TO_NOTIFICATIONS:
				if (canSetNotification)
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_COPY_TO_ALARMS:
				if (canSetAlarm)
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case MENU_GROUP_AUDIO_INFO:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null)
					{
						audioItem.getTrackType().isLiveStream();
						// Only records the item and shows the progress dialog; onPrepareDialog
						// reads trackInfoItem and starts the fetch.
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemIndex);

					// Only downloadable, non-live items are downloaded. A bound cache service
					// queues the download directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
					// starts the service, and its DOWNLOADED broadcast makes
					// AudioCacheServiceReceiver start playback.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Queue the download.
							audioCacheService.download(audioItem.getUri(), false, true); 
						}
						else
						{
							final Intent downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						Analytics.trackEvent("Podcast", "Play", "Podcast12477");
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_ONLY:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemIndex);

					// Same as download and play, but with AUTOPLAY false, so the finished download
					// does not start playback.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Queue the download.
							audioCacheService.download(audioItem.getUri(), false, false); 
						}
						else
						{
							final Intent downloadIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent path here.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			case MENU_GROUP_STREAM:
				// Stream and play both go through playTrack, which resumes from any saved cache
				// progress.
				playTrack(itemIndex);
				Analytics.trackEvent("Podcast", "Play", "Podcast12477");
				break;

			case MENU_GROUP_PLAY:
				playTrack(itemIndex);
				Analytics.trackEvent("Podcast", "Play", "Podcast12477");
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service plays.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemIndex))
				{
					audioService.refresh();
					audioService.setActive(true);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast12477.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemIndex))
				{
					audioService.refresh();
					audioService.setActive(true);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12477.this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case MENU_GROUP_REWIND:
				if (audioService != null && playlist != null)
				{
					// For the service's current track, the player seeks to 0 and the saved
					// progress is reset. For any other row, only the saved cache progress is
					// reset, so its next play starts from the beginning. Rows are redrawn whenever
					// something was reset.
					boolean stopped = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						}
						stopped = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						stopped = true;
					}

					if (stopped)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_FILE:
				// A bound cache service deletes directly; otherwise a DELETE intent starts it. Its
				// DELETED broadcast produces the toast in AudioCacheServiceReceiver.
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else
						{
							final Intent deleteIntent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("teldedor.burmeseradio.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				// Returns at once, bypassing the handled flag.
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the list, action bar, background and context menu, and restores track info state. It
	 * then obtains the playlist in one of three ways, depending on whether the playlist manager is
	 * busy and whether the playlist is expandable.
	 */
	@Override
	public void onCreate(final Bundle state)
	{
		super.onCreate(state);
		setContentView(R.layout.audio_list);
		
		Analytics.init(this);

		// themeIndex is -1 on a fresh instance, so the lookup by this class name runs once per
		// instance.
		if (themeIndex == -1)
		{
			themeIndex = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast12477");
		}

		final ActionBar ab = getSupportActionBar();

		if (ab != null)
		{
			ActionBarHelper.setupActionBar(ab, false, analyticsNames.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, ab, themeIndex);
		}

		final ListView list = getListView();
		registerForContextMenu(list);
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null)
		{
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast12477_background_image);
		}

		boolean hadOldState = false;

		// Restores the dialog and progress state written by onSaveInstanceState. hadOldState is
		// true when the info dialog was showing or an info fetch was in flight, which makes the
		// playlist load below accept a saved file of any age.
		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			hadOldState = showingTrackInfo;
			lastMetadataHtml = state.getString("LastBad7Html");
			final String msg = "got mLastBad7Html: " + lastMetadataHtml;
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				hadOldState = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			// The restored status text is shown again in the title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			progressPending = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaybackSync = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously and bound when
		// PLAYLIST_LOADED arrives, while a fixed playlist is built from the resource arrays and
		// bound immediately. When the manager is busy, its pending result arrives through
		// PlaylistManagerReceiver once onStart registers it.
		if (!Podcast12477_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12477_track_types, R.array.Podcast12477_track_files);

			if (playlistExpandable)
			{
				// The refresh action is shown for every expandable playlist.
				refreshNeeded = true;
				// Load the saved playlist if it is at most a day old, or any saved
				// playlist when restoring the track info state.
				loadPlaylist(showingTrackInfo || hadOldState ? 0L : 86400000L); // One day.
			}
			else
			{
				// Build the playlist straight from the resources.
				playlist = new PlaylistBuilder(this).setId("Podcast12477/podcast_playlist_255585_215647_12477")
						.setTracks(this, R.array.Podcast12477_track_files, R.array.Podcast12477_track_titles,
								R.array.Podcast12477_track_descriptions, R.array.Podcast12477_track_types)
								.setMode(PlaylistMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
								.setDetailActivity("teldedor.burmeseradio.Podcast12477_Episode").build();
				// Binds right away, since no broadcast follows for a playlist built from
				// resources.
				updateListAdapter(list);
			}
		}
		else
		{
			// On a fresh start the flags come from the resources; on recreation they were already
			// restored from the bundle.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12477_track_types, R.array.Podcast12477_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already running keeps its indicator; showRefreshProgress defers it
			// until the menu exists.
			if (Podcast12477_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.setupLayout(this, layout);

		ScreenHelper.applyScreenSettings(this);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds a row's context menu from the track's cache status and the player state. Entries use
	 * the row's adapter position as item id, and onContextItemSelected adds trackOffset back.
	 * Nothing is added for positions outside the playlist, and without a bound cache service only
	 * the share entry appears.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfoBase)
	{
		super.onCreateContextMenu(menu, v, menuInfoBase);
		// The cast holds because onCreate registers only the list view for context menus.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoBase;
		final int position = menuInfo.position + trackOffset;

		if (playlist != null && playlist.isValidIndex(position))
		{
			boolean inCache;
			final AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// A track counts as in cache when nothing needs downloading: no item, not
				// downloadable, a local file, or already cached. Those rows get play controls; the
				// rest get download and stream controls.
				if (item == null || !item.isDownloadable() || item.isLocalFile() || audioCacheService.isCached(item.getUri()))
				{
					inCache = true;
				}
				else
				{
					inCache = false;
				}

				if (!inCache)
				{
					boolean enable;

					if (showDownloadOptions)
					{
						enable = true;
						final String uri = item.getUri();
						CacheStatus status;

						// Download is offered unless the uri is queued, downloading, downloaded or
						// playing, and download-and-play is also hidden while it streams. With no
						// status, both are offered.
						if (audioCacheService != null && (status = audioCacheService.getStatus(uri)) != null)
						{
							enable = !(status == CacheStatus.QUEUED ||
									status == CacheStatus.DOWNLOADING ||
									status == CacheStatus.DOWNLOADED ||
									status == CacheStatus.PLAYING);
						}

						if (enable)
						{
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, menuInfo.position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_GROUP_DOWNLOAD_ONLY, menuInfo.position, 0, R.string.audio_context_menu_download);
						}
					}

					final String uri = item.getUri();
					enable = false;

					// Cancel appears only while the uri is downloading.
					if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING)
					{
						enable = true;
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, menuInfo.position, 0, R.string.audio_context_menu_cancel_download);
					}

					final String uri2 = item.getUri();
					CacheStatus status;

					// Stream is offered when the cache has no status for the uri, or its status is
					// not streaming, downloading, downloaded or playing.
					if (audioCacheService != null && (status = audioCacheService.getStatus(uri2)) != null)
					{
						enable = !(status == CacheStatus.STREAMING ||
								status == CacheStatus.DOWNLOADING ||
								status == CacheStatus.DOWNLOADED ||
								status == CacheStatus.PLAYING);
					}
					else
					{
						enable = true;
					}

					if (enable)
					{
						menu.add(MENU_GROUP_STREAM, menuInfo.position, 0, R.string.audio_context_menu_stream);
					}

					// For the service's current track, pause shows while playing, stop while
					// playing or paused, and rewind once the position is past 0. Other rows get
					// rewind when the cache holds saved progress.
					enable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (enable && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, menuInfo.position, 0, R.string.audio_context_menu_pause);
					}

					if (enable && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, menuInfo.position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.getUri()) > 0)
					{
						menu.add(MENU_GROUP_REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{													
					boolean enable;

					enable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// Cached tracks use this playlist's own playback state. Play appears unless
					// the row is the service's current track and Playing. For that track, pause
					// shows while Playing or Preparing, stop unless Stopped, and rewind once the
					// position is past 0. For example, a current, paused track offers play and
					// stop, plus rewind when its position is past 0.
					PlaybackState state = playlist.getPlaybackState();

					if (!enable || state != PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, menuInfo.position, 0, R.string.audio_context_menu_play);
					}

					if (enable)
					{
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, menuInfo.position, 0, R.string.audio_context_menu_pause);
						}

						if (state != PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, menuInfo.position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.getUri()) > 0)
					{
						menu.add(MENU_GROUP_REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for tracks the cache holds.
					if (item != null && audioCacheService.isCached(item.getUri()))
					{
						menu.add(MENU_GROUP_DELETE_FILE, menuInfo.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (canShare)
			{
				menu.add(MENU_GROUP_SHARE, menuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates each managed dialog once, and onPrepareDialog then fills it each time it is shown.
	 * The inflated track info view is kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{												
		case PROGRESS_DIALOG:
			dialog = DialogFactory.createDialog(this);
			break;
			
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new OkListener(this))
			.setOnCancelListener(new Podcast12477$CancelListener(this))
			.create();
			break;
			
		case GETTING_TRACK_INFO_DIALOG:
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflatorInstance = getSupportMenuInflater();
		inflatorInstance.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider gets the intent computed now, so the shared text reflects the state
		// at menu creation. The playlist receivers call invalidateOptionsMenu to rebuild it.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();

				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflatorInstance, menu);

		// The refresh item is kept so showRefreshProgress can swap its action view, and a request
		// deferred before the menu existed starts now. Without refreshNeeded, the item is removed
		// and the reference cleared, so later progress calls only set progressPending.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels an in-flight info task with interruption, drops the item and service references, and
	 * detaches the background drawables so the image can be released.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		final AudioService service = audioService;

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped track, clearing activities above an existing one.
	 * The playlist is first published through the manager's current-playlist slot, and the launch
	 * goes through the activity hooks via ExpandRunnable.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		final int itemIndex = position + trackOffset;

		// Rows whose index is negative after adding trackOffset open nothing, but the base handler
		// still runs.
		if (itemIndex >= 0)
		{
			final Intent episodeIntent = new Intent(this, Podcast12477_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", itemIndex);
			Podcast12477_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.runWhenReady(this, new ExpandRunnable(this, episodeIntent));
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles options-menu items. handled stays false for items not matched here, including the
	 * two shuffle items, so those go on to ActionBarHelper and then the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12477.this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
		}
		else if (id == R.id.preferences)
		{
			final Intent prefsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefsIntent);

			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved before expanding so updateListAdapter can restore it
			// when the expanded list is bound.
			saveListState();
			expandPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast12477");
			Analytics.trackEvent("Podcast", "Refresh", null);
			handled = true;
		}
		else if (id == R.id.share)
		{
			final Intent intent = createShareIntent();
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			final ShuffleMode shuffle = ShuffleMode.SHUFFLE;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			final ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat items count as handled only when a playlist exists; without one they fall
			// through.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			// Opens the current track only when the service plays this playlist and the playlist
			// has a current index; otherwise a toast appears. The item is handled either way.
			if (playlist != null && audioService != null)
			{
				final boolean playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentPosition = playlist.getCurrentIndex();

				if (playingFromPlaylist && currentPosition != -1)
				{
					final Intent episodeIntent = new Intent(this, Podcast12477_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", currentPosition);
					Podcast12477_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			handled = true;
		}

		// ActionBarHelper is consulted only when this method did not handle the item, and the base
		// class only after that.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saves the scroll position on every pause so updateListAdapter can restore it, and clears
		// the flag set by onRetainNonConfigurationInstance.
		ActivityHooks.onPause(this);
		super.onPause();
		saveListState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the rows from the text fields; for the progress dialog, starts
	 * the fetch for trackInfoItem. Each optional row (artist, album, year, stream status,
	 * description) shows its heading, divider and text when its field is non-empty and hides all
	 * three otherwise. A missing title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView view;

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				view = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (view != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						view.setText(trackInfoTitle);
					}
					else
					{
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				// Held as Object and cast to View at each use; a null lookup result skips that
				// part.
				Object line;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.VISIBLE);
					}

					if (view != null)
					{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.GONE);
					}

					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.VISIBLE);
					}

					if (view != null)
					{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.GONE);
					}

					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.VISIBLE);
					}

					if (view != null)
					{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.GONE);
					}

					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.VISIBLE);
					}

					if (view != null)
					{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.GONE);
					}

					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.VISIBLE);
					}

					if (view != null)
					{
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// Restore the scroll position once the view is laid out.
						if (scroller != null)
						{
							scroller.post(new ScrollTask(this, scroller));
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						((View) line).setVisibility(View.GONE);
					}

					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Live streams get stream metadata, fetched only when their uri is new. A repeated uri
			// shows empty metadata straight away, which setStreamTrackInfo turns into the plain
			// item title. Assets and other files get an info task over an asset descriptor or the
			// uri. pendingTask holds whichever task runs, so onDestroy can cancel it.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.getTrackType().isLiveStream())
				{
					final String metadataHtml = item.getUri();

					if (isNewMetadata(metadataHtml))
					{
						trackInfoItem = item;
						final Podcast12477$MetadataCallback callback = new Podcast12477$MetadataCallback(this, item);

						final MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(item.getUri());
					}
					else
					{
						final StreamMetadata metadata = StreamMetadata.empty();
						showMetadata(item, metadata);
					}
				}
				else
				{
					trackInfoItem = item;
					final Podcast12477$TrackInfoCallback callback = new Podcast12477$TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							AssetFileDescriptor afd = null;
							final String filename = item.getUri();
							final String folder = playlist != null ? playlist.getId() : null;
							// The asset path is the file name prefixed by the playlist id as a
							// folder, so folder "f" and file "a.mp3" give "f/a.mp3". A null or
							// empty id uses the file name alone.
							final String assetPath = (folder == null || "".equals(folder)) ? filename : folder + "/" + filename;
							afd = getAssets().openFd(assetPath);
							task.execute(afd);
						}
						catch (final IOException e)
						{
							// An asset that cannot be opened clears the pending state and posts
							// FileErrorRunnable instead of running the task.
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new FileErrorRunnable(this, item));
							}
						}
					}
					else
					{
						final FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no item to fetch, NullItemRunnable is posted and the failure is recorded as
				// an analytics event.
				if (handler != null)
				{
					handler.post(new NullItemRunnable(this));
				}

				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service plays this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean playingFromPlaylist = false;
		boolean enable;
		int currentPosition;
		MenuItem item;

		item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			if (playlist != null && audioService != null)
			{
				playingFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentPosition = playlist.getCurrentIndex();
				enable = playingFromPlaylist && currentPosition != -1;
				item.setVisible(enable);
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, re-syncs with the manager's last status. An expanded status
	 * expands again, a saved status reloads the file if it is at most one day old, and other
	 * statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			final PlaylistStatus status = Podcast12477_PlaylistManager.readStatus(this);
	
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L); // One day.
			}
		}
	}

	/**
	 * The list state is held until onResume applies it to the list view, and is then cleared so it
	 * is applied only once.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
		savedListState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityHooks.onResume(this);
	}

	/**
	 * Marks that an instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The info item is stored only when non-null, and
	 * the scroll position only while the dialog is showing with its view inflated; otherwise
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state)
	{
		super.onSaveInstanceState(state);
		savedListState = getListView().onSaveInstanceState();
		state.putParcelable("listState", savedListState);
		AudioItem trackInfoCopy = trackInfoItem;

		if (trackInfoCopy != null)
		{
			state.putParcelable("GettingTrackInfo", trackInfoCopy);
		}

		state.putString("LastBad7Html", lastMetadataHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			final View scroller = trackInfoView.findViewById(R.id.scrollview);

			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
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
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Reapplies the theme and play mode, and binds the player and cache services unless they are
	 * already bound or pending. It then registers the four receivers and opens the analytics
	 * session that onStop ends.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityHooks.onStart(this);
		final ActionBar ab = getSupportActionBar();
		ActionBarHelper.applyTheme(this, ab, themeIndex);

		playerType = PodcastPreferences.getPlayMode(this);
		bindAudioService();
		
		// Same guard as bindAudioService: one cache bind at a time, with the flags reset in
		// onStop.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			final Intent startIntent = new Intent(
					"teldedor.burmeseradio.AudioCache.action.START", null, Podcast12477.this,
					AudioCacheService.class);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			final IntentFilter cacheFilter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);

			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null)
		{
			final IntentFilter audioFilter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("teldedor.burmeseradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);

			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("teldedor.burmeseradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter(
					"teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		Analytics.startSession(this, "Podcast");
	}

	/**
	 * Undoes onStart. The playlist is saved first if it is expandable and the manager is not
	 * already saving or expanding. Then the info loader is cancelled, and the services are unbound
	 * even when a bind is still pending, since the earlier bindService call must be matched.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast12477_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (trackInfoTask != null) 
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (serviceBound || bindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

		if (adapter != null)
		{
			// The adapter drops its cache store before the cache service is unbound, so rows drawn
			// afterwards do not use it.
			adapter.setCacheStore((AudioCacheStore) null);
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again after the next start, and hiding the indicator also clears
		// progressPending.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		final AudioService audioServiceCopy = audioService;
	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the rows, and finished downloads
	 * flagged for autoplay start playing. Deletions of this playlist's tracks show a toast,
	 * loading this podcast's cache file starts the track info loader, and error broadcasts show
	 * their message. Cancellations are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		private final Podcast12477 activity;

		public AudioCacheServiceReceiver(Podcast12477 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final Podcast12477 activity = this.activity;
			final String action = intent.getAction();

			if ("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					int trackIndex = -1;

					if (activity.playlist != null)
					{
						trackIndex = activity.playlist.indexOfUri(uri);
					}

					// Only a uri found in this playlist and flagged AUTOPLAY starts playback;
					// other downloads are ignored here.
					if (trackIndex != -1 && intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false))
					{
						if (activity.audioService != null)
						{
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setActive(true);
						}

						// Start playing the downloaded track.
						final Intent startIntent = new Intent("teldedor.burmeseradio.audio.action.PLAY",
								null, activity, AudioService.class);
						startIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
						activity.startService(startIntent);
						// bindAudioService returns at once when a bind is already pending or
						// established.
						activity.bindAudioService();
					}
				}
			}
			else if ("teldedor.burmeseradio.AudioCache.broadcast.DELETED".equals(action))
			{
				final String uri = intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && activity.playlist != null
						&& activity.playlist.indexOfUri(uri) != -1)
				{
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("teldedor.burmeseradio.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");

				// Only this podcast's cache file triggers the track info loader and a redraw.
				if (filename != null && filename.equals("Podcast12477_cache.dat"))
				{
					activity.startTrackInfoLoader();

					final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (!"teldedor.burmeseradio.AudioCache.broadcast.CANCELLED".equals(action)
					&& "teldedor.burmeseradio.AudioCache.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Acts on player broadcasts only while the service plays this playlist. State changes redraw
	 * the rows, position changes move the seek bar and current time text, and errors show their
	 * message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		private final Podcast12477 activity;

		public AudioServiceReceiver(Podcast12477 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (activity.isPlayingPlaylist())
			{
				if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
					intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
					final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action))
				{
					if (activity.seekBar != null)
					{

						// The same position value drives both the seek bar progress and the text
						// formatted by TimeFormatter.formatMillis.
						final int position = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeCurrentText(TimeFormatter.formatMillis(position));
					}
				}
				else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Nothing to update.
				}
				else if (!"teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)
						&& "teldedor.burmeseradio.broadcast.ERROR".equals(action))
				{
					final String errorText = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");

					if (errorText != null)
					{
						activity.setStatusText(errorText);
					}
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's playlist, gets repeat off and the current shuffle mode, is synced to the service
	 * and bound to the list, and the options menu is rebuilt. A missing saved file triggers an
	 * expansion, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		private final Podcast12477 activity;

		public PlaylistManagerReceiver(Podcast12477 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced, by comparing the service's playlist
				// with the previous one. A service with no playlist also counts, so it receives
				// the new list.
				final boolean isPlayingPlaylist = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				final RepeatMode repeat = RepeatMode.OFF;
				final ShuffleMode shuffle = activity.getShuffleMode();
				final Playlist loadedPlaylist = Podcast12477_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setShuffleMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					// A loaded playlist is saved again right away. The expanded branch below skips
					// this, because the EXPAND intent already asks the manager to save after
					// expanding.
					activity.savePlaylist();

					if (isPlayingPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.invalidateOptionsMenu();
				}
			}
			else if ("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				activity.expandPlaylist();
			}
			else if ("teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isPlayingPlaylist = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				final RepeatMode repeat = RepeatMode.OFF;
				final ShuffleMode shuffle = activity.getShuffleMode();
				final Playlist expandedPlaylist = Podcast12477_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					activity.playlist = expandedPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setShuffleMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());

					if (isPlayingPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.invalidateOptionsMenu();
				}

				// Runs whether or not an expanded playlist came back.
				activity.hideRefreshProgress();
			}
			else if (!"teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "teldedor.burmeseradio.Podcast12477.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String resultText = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS");

				if (resultText != null)
				{
					// valueOf expects a PlaylistStatus name and throws otherwise; only
					// ERROR_EXPANDING changes anything.
					final PlaylistStatus status = PlaylistStatus.valueOf(resultText);
					switch (status)
					{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart, and
	 * compares the action without changing activity state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		private final Podcast12477 activity;

		public SetRingtoneReceiver(Podcast12477 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!"teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"teldedor.burmeseradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

}
