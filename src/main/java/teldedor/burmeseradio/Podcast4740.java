/*
 * Shows one podcast's episode list, drives playback through a bound audio service and drives
 * downloads through a bound audio cache service. onStart binds both services and registers four
 * broadcast receivers, which write back into package-visible fields such as playlist, audioService
 * and seekBar; onStop saves, unbinds and unregisters. The playlist is either built straight from
 * resource arrays or, when expandable, obtained from a playlist manager service, which reports
 * back through broadcasts and a static current-playlist slot. Context-menu entries carry their
 * action in the group id and the list position in the item id. Track details are fetched by
 * background tasks into fields that outlive recreation through the saved instance state.
 */
package teldedor.burmeseradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast4740 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog calls; id 0 is built and prepared
	 * by DialogFactory instead.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Key in the shared "SoundBoardActivity" preferences, holding a RepeatMode name; setRepeatMode
	 * writes it, and the repeat indicator reads it when no service is bound.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in this activity's own preferences for the scroll position; saveListPosition writes
	 * them and updateList reads them.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";

	/**
	 * Keys for onSaveInstanceState; onCreate reads each one back except LIST_STATE, which
	 * onRestoreInstanceState reads.
	 */
	private static final String LIST_STATE = "listState";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * -1 means the theme index is not resolved yet; onCreate looks it up once.
	 */
	int themeId = -1;

	private static boolean showDownloadOptions = false;
	private static ThemeHelper themeHelper = new ThemeHelper();
	private PlayMode streamMode = PlayMode.STREAM;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	InfoLoaderTask trackInfoTask;
	/**
	 * URI that hasNewHtml compares against to decide whether stream metadata should be fetched
	 * again; it is kept across recreation through the saved state.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	private Toast toast = null;
	TextView timeCurrentView;
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private String statusText;
	AudioCacheStore playbackListener;
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * audioBinding is raised whenever a bind to the audio service starts; together with audioBound
	 * it stops a second bind and tells onStop an unbind is owed. The cache service uses its own
	 * pair of flags in the same way.
	 */
	boolean audioBound = false, audioCacheBound;
	private boolean audioBinding = false, audioCacheBinding;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;
	boolean autoStartEnabled = false;

	private MenuItem refreshItem;

	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item;
	 * startProgressWhenReady records a spinner request made before that item exists.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	private boolean retainingInstance;

	/**
	 * When true, the next updateList call may start track 0 if the service is idle; onCreate
	 * resets it to false.
	 */
	boolean pendingListSync;

	private final Handler uiHandler = new Handler();

	/**
	 * Added to ListView positions to turn them into playlist indices in the context menu and click
	 * handlers.
	 */
	private int listOffset;

	/**
	 * ListView state captured in onSaveInstanceState, and held from onRestoreInstanceState until
	 * onResume applies it once.
	 */
	private Parcelable listState;

	private int displayRotation = -1;

	private ServiceConnection audioConnection = new AudioConnection2(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection2(this);

	private PositionTimer metadataFetcher = new PositionTimer(new Podcast4740$PositionTimerCallback(this));

	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Each receiver is created and registered in onStart only while null, and onStop unregisters
	 * and nulls it, so at most one of each is registered at a time.
	 */
	private Podcast4740$AudioCacheServiceReceiver cacheReceiver;
	private Podcast4740$SetRingtoneReceiver ringtoneReceiver;
	private Podcast4740$AudioServiceReceiver audioReceiver;
	private Podcast4740$PlaylistManagerReceiver playlistReceiver;

	/**
	 * The playlist load task from startPlaylistLoad; onStop cancels it.
	 */
	PlaylistLoadTask expandTask;

	/**
	 * Builds the share text for one item: the title, then artist, album and formatted publication
	 * date in parentheses where present, then the URI, all placed in the listening_to string. For
	 * example, title "Ep 1", artist "Host", no album, no date and URI "u" give "Ep 1 (Host) u".
	 * With no title only the URI is used, and with neither the format receives an empty string.
	 */
	@SuppressWarnings("deprecation")
	private String describeItem(final AudioItem item) {
		String desc = "";
		if (item != null) {
			final String title = item.getTitle();
			if (title != null && title.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getPubDate();
				final boolean hasArtist = (artist != null && artist.length() > 0),
						hasAlbum = (album != null && album.length() > 0),
						hasYear = (year != null && year.length() > 0);
				desc = title;
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						// The pub-date string is parsed by DateParser and shown as a date only,
						// with an abbreviated month, in the device's locale format.
						if (hasYear) {
							desc += ", "
									+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", "
									+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasYear) {
						desc += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					desc += ")";
				}
				// The URI is appended after any title, so titled items always end with their link.
				desc += " ";
				desc += item.getUri();
			} else {
				final String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					desc = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Asks SetRingtoneService to install the item at a playlist index as a ringtone, notification
	 * or alarm sound. Each failed precondition ends in a toast instead: no mounted external
	 * storage, no playlist, an invalid index, a live stream, or a ringtone request on a device
	 * with no phone type. The service reports back through broadcasts that SetRingtoneReceiver
	 * handles.
	 */
	private void requestRingtone(int mPos, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(mPos)) {
					selectedItem = playlist.getItem(mPos);
				}
				if (selectedItem != null) {
					if (selectedItem.getTrackType().isLiveStream()) {
						// cannot set a live stream as a ringtone
						final String message = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// The fallback is only compared with PHONE_TYPE_NONE and differs from it,
						// so a missing TelephonyManager lets the request through; the variable
						// then holds the phone type, not a SIM state.
						int simState = TelephonyManager.SIM_STATE_READY;
						if (telMgr != null) {
							simState = telMgr.getPhoneType();
						}
						if (simState == TelephonyManager.PHONE_TYPE_NONE && type == RingtoneManager.TYPE_RINGTONE) {
							// the telephony interfaces are not available, and
							// this is a request for a ringtone.
							// Give up right now, because the system cannot save
							// arbitrary audio files on wifi-only
							// devices as a ringtone.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist id as the audio folder,
							// and the RingtoneManager type constant.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_FOLDER",
									playlist.getId());
							ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist and passes maxAgeMillis through
	 * unchanged; callers use a day (86,400,000 ms) or 0. The answer arrives at
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent loadPlaylistIntent = new Intent("teldedor.burmeseradio.Podcast4740.PlaylistManager.action.LOAD",
				null, this, Podcast4740_PlaylistManager.class);
		loadPlaylistIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME",
				"Podcast4740_playlist.json");
		loadPlaylistIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Installs or refreshes the list adapter with the current playlist and cache store, and
	 * restores the scroll position saved by saveListPosition. If a list sync is pending, it starts
	 * the first track when the service is stopped or paused on another playlist. A null ListView
	 * makes the call a no-op.
	 */
	@SuppressWarnings("deprecation")
	private void updateList(final ListView lv) {
		if (lv != null) {
			// The first call creates the adapter, which may get a null cache store if the cache
			// service is not bound yet; later calls swap in the current playlist and, once it is
			// bound, the cache store.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Podcast4740.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast4740));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0), listTop = prefs
						.getInt(LIST_TOP, 0);
				// listTop is the saved pixel offset of the first visible row, so the list returns
				// to the same scroll spot, not just the same row.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingListSync && playlist != null && audioService != null) {
				final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				// A service paused on this same playlist stays paused; only a stopped service, or
				// one paused on another list, is switched to track 0.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
				// The flag is cleared once checked even if nothing started, so each request is
				// tried at most once.
				pendingListSync = false;
			}
		}
	}

	/**
	 * Static entry point that lets the receivers reach the private updateList.
	 */
	static void showPlaylist(Podcast4740 podcast, ListView lv) {
		podcast.updateList(lv);
	}

	/**
	 * Drops the pending task and item, then posts the dialog update through uiHandler, which was
	 * created with the activity, so the update runs on the activity's main thread.
	 */
	void showMetadata(final AudioItem item, final StreamMetadata metadata) {
		// we don't need the infotask hanging around anymore
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Podcast4740$ShowMetadataRunnable(Podcast4740.this, item, metadata));
		}
	}

	/**
	 * Fill the track info fields from the item and its stream metadata
	 */
	static void applyMetadata(Podcast4740 podcast, AudioItem item, StreamMetadata metadata) {
		// This is an identity check: only the shared StreamMetadata.empty() instance counts as no
		// metadata. item must be non-null on both paths, and getSongTitle must not return null.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line; for example, item "Radio" and
			// song "News" give "Radio", two line separators, then "News".
			if (metadata.getSongTitle().length() > 0) {
				podcast.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				podcast.trackInfoTitle = item.getTitle();
			}
			// Five lines in this order: online or offline by whether the status is non-zero,
			// current and unique listeners, peak listeners, maximum listeners, and bitrate.
			podcast.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? podcast.getString(R.string.metadata_status_online)
							: podcast.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked so onPrepareDialog hides those rows; the description
		// always comes from the item.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; null or a match returns
	 * false, and onPrepareDialog then shows empty metadata instead of starting a fetch.
	 */
	private boolean hasNewHtml(final String html) {
		boolean changed = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Applies a repeat mode to the service and playlist when they exist, and saves its enum name
	 * so the repeat indicator can read it without a service. The message is shown in one reused
	 * toast; a null or empty message, as the options-menu callers pass, shows nothing.
	 */
	@SuppressWarnings("deprecation")
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is created on first use and reused, so quick repeated taps replace its
				// text instead of queueing several toasts.
				if (toast == null) {
					toast = Toast.makeText(Podcast4740.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the path the
	 * cache service gives for that URI.
	 */
	static boolean isDownloaded(Podcast4740 podcast, String uri) {
		return podcast.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(podcast.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it. The view is looked up lazily because
	 * playTrack and onStop null the cached reference.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	static void setStatusText(Podcast4740 podcast, String title) {
		podcast.setTrackTitle(title);
	}

	/**
	 * Starts the service on a list position. It marks the position current in the playlist, hands
	 * the playlist over, and sends the service's play action with the index and, when the cache
	 * holds a saved position, the seek point. The item is read through the adapter, so an adapter
	 * must be installed and the position must be valid for it.
	 */
	private void playTrack(final int selectedPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedPosition);
		}
		final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(selectedPosition);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);

			final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playTrackIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", selectedPosition);
			if (audioCacheService != null) {
				final int seekPosition = audioCacheService.getProgress(selectedItem.getUri());
				// A negative progress means no saved position and nothing is sent; 0 and above go
				// out as SEEK_TO.
				if (seekPosition >= 0) {
					playTrackIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO",
							seekPosition);
				}
			}
			startService(playTrackIntent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			// The play intent doubles as the bind intent; audioBinding is raised so
			// startAudioService does not start a second bind.
			if (!audioBound) {
				audioBinding = true;
				bindService(playTrackIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hand the playlist to the audio service, keeping the service's current
	 * track selected in it
	 */
	static void syncServicePlaylist(Podcast4740 podcast, Playlist playlist) {
		if (podcast.audioService != null && playlist != null) {
			final Playlist playerPlaylist = podcast.audioService.getPlaylist();
			// With no service playlist yet, the new one is handed over as it is.
			if (playerPlaylist != null) {
				Playlist.sync();
				// An identical playlist (compared with the activity's field) skips index matching;
				// a playlist that is not the same by isSamePlaylist makes the method return before
				// the service is touched.
				if (!playerPlaylist.isIdentical(podcast.playlist)) {
					if (!playerPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept only if its item is the one the service is
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an object and then by URI. For example, a track at index 3 in the old list
					// that sits at index 5 in a refreshed list makes 5 current.
					int playerIndex = playerPlaylist.getCurrentIndex();
					if (playerIndex == -1
							|| !AudioItem.isSameItem(playerPlaylist.getItem(playerIndex), podcast.audioService.getCurrentItem())) {
						// try to match the track by item or by uri
						AudioItem currentItem = podcast.audioService.getCurrentItem();
						if (currentItem != null) {
							playerIndex = playlist.indexOf(currentItem);
							if (playerIndex == -1) {
								playerIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							playerIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(playerIndex)) {
						playlist.setCurrentIndex(playerIndex);
					}
				}
				// Repeat mode follows the service and overrides the OFF that the receivers set
				// before calling.
				playlist.setRepeatMode(podcast.audioService.getRepeatMode());
			}
			podcast.audioService.setPlaylist(playlist);
			podcast.audioService.refresh();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass only those constants.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		String ringtoneTypeString;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeString;
	}

	/**
	 * Start the service to expand the playlist
	 */
	final void expandPlaylist() {
		final Intent expandPlaylistIntent = new Intent(
				"teldedor.burmeseradio.Podcast4740.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast4740_PlaylistManager.class);
		// A new playlist with this podcast's fixed id, mode and detail screen is built without
		// setTracks and published in the manager's static slot. The request names the four
		// resource arrays and the JSON file, and asks for a save after expanding.
		final Playlist pl = new PlaylistBuilder(this)
				.setId("Podcast4740/podcast_playlist_255585_215647_4740")
				.setMode(PlaylistMode.MANUAL)
				.setShuffleMode(currentShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("teldedor.burmeseradio.Podcast4740_Episode").build();

		if (pl != null) {
			Podcast4740_PlaylistManager.setCurrentPlaylist(pl);
			expandPlaylistIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast4740_track_files);
			expandPlaylistIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast4740_track_titles);
			expandPlaylistIntent.putExtra(
					"teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast4740_track_descriptions);
			expandPlaylistIntent.putExtra(
					"teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast4740_track_types);
			expandPlaylistIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME",
					"Podcast4740_playlist.json");
			expandPlaylistIntent.putExtra(
					"teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// The spinner starts after the request; PlaylistManagerReceiver hides it on
			// PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			startService(expandPlaylistIntent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the list is redrawn with whatever playlist the activity
			// already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * @return the shuffleMode
	 */
	final ShuffleMode currentShuffleMode() {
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

	/**
	 * Save the current list position
	 */
	@SuppressWarnings("deprecation")
	private void saveListPosition() {
		// getFirstVisiblePosition gives the row, and the first child's top gives its pixel offset:
		// negative when partly scrolled off, 0 when the list has no children. updateList restores
		// both.
		final int listIndex = getListView().getFirstVisiblePosition();
		final View listTopView = getListView().getChildAt(0);
		final int listTop = listTopView == null ? 0 : listTopView.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, listIndex);
				editor.putInt(LIST_TOP, listTop);

				// The playlist's playback state name and current index are also stored, under
				// playerState and currentTrack.
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlaybackState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the position is stored before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * @return the playingHere
	 */
	final boolean isPlayingHere() {
		// True when the service holds the same playlist as this screen by isSamePlaylist; it gates
		// the audio receiver and the prev and next buttons.
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * @return an intent that can be handled by any app that works with shared
	 *         text
	 */
	private Intent buildShareIntent() {
		// While the service is active, the text is the now-playing title (unless it equals the
		// no_track placeholder) followed by the current item's URI; otherwise describeItem
		// describes the playlist's current item. An empty result falls back to listening_to with
		// the podcast title.
		String desc = "";
		if (audioService != null && audioService.isActive()) {
			final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				desc = getString(R.string.listening_to, title);
			}
			final AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (desc.length() > 0) {
					desc += " ";
				}
				desc += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem item = playlist.getCurrentItem();
				desc = describeItem(item);
			}
		}

		if (desc.length() == 0) {
			desc = getString(R.string.listening_to,
					ActionBarHelper.getPodcastTitle(this, themeId));
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
		return shareIntent;
	}

	/**
	 * Looks the time view up lazily and skips the update when the layout has none.
	 */
	static void setCurrentTime(Podcast4740 podcast, String timeString) {
		if (podcast.timeCurrentView == null) {
			podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
		}
		if (podcast.timeCurrentView != null) {
			podcast.timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Until onCreateOptionsMenu has supplied the refresh item, the request is only recorded, and
	 * it is replayed there.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any recorded request, so a later menu creation does not start the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Runs a PlaylistLoadTask for the activity and keeps it in expandTask so onStop can cancel it;
	 * each call replaces the previous reference.
	 */
	static void startPlaylistLoad(Podcast4740 podcast) {
		podcast.expandTask = new PlaylistLoadTask(podcast);
		if (podcast.expandTask != null) {
			podcast.expandTask.execute(new Void[0]);
		}
	}

	/**
	 * The intent carries only the file name, and the playlist to save travels through the
	 * manager's static slot, so the slot must be set before startService.
	 */
	final void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("teldedor.burmeseradio.Podcast4740.PlaylistManager.action.SAVE",
				null, this, Podcast4740_PlaylistManager.class);
		savePlaylistIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME",
				"Podcast4740_playlist.json");
		Podcast4740_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Start AudioService if necessary
	 */
	final void startAudioService() {
		// Only binds, and BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 2 is the
		// same value the play requests send.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			final Intent startAudioIntent = new Intent(
					"teldedor.burmeseradio.audio.action.START", null, this,
					AudioService.class);
			startAudioIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			bindService(startAudioIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					final Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					playIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
							: 0);
					playIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					Analytics.trackEvent("Podcast", "Play", "Podcast4740");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// The rewind action is sent only while the service plays this list; otherwise the
				// selection just moves within the playlist and the rows are redrawn.
				if (isPlayingHere()) {
					final Intent prevIntent = new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// not playing, so just select the previous track
						playlist.previous();

						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingHere()) {
					final Intent nextIntent = new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						// not playing, so just select the next track
						playlist.advance(TrackAdvance.MANUAL);

						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				final ShuffleMode shuffleMode = currentShuffleMode();
				final String shuffleMessage;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Without a bound service, the repeat mode comes from the saved preference,
				// defaulting to OFF. Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// and ALL_TRACKS back to OFF.
				final RepeatMode mode = audioService != null ? audioService.getRepeatMode()
						: RepeatMode.valueOf(getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity",
								Context.MODE_PRIVATE).getString(REPEAT_MODE, RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Decodes the choices built by onCreateContextMenu: the group id names the action, and the
	 * item id carries the ListView position, which listOffset shifts to a playlist index. Known
	 * groups return true even when their guard blocks the action; unknown groups and
	 * INVALID_POSITION go to the superclass.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled = false;
		final int mPos = item.getItemId();
		if (mPos != AdapterView.INVALID_POSITION) {
			handled = true;
			Intent intent = null;
			// adjust for the position in the whole list (not the position in
			// the ListView)
			final int actualPos = mPos + listOffset;

			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					requestRingtone(actualPos, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) {
					requestRingtone(actualPos,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					requestRingtone(actualPos, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if (shareMenuEnabled) {
					if (playlist != null) {
						// A null item at this index shows an error toast and nothing is shared.
						AudioItem selectedItem = playlist.getItem(actualPos);
						if (selectedItem != null) {
							String desc = describeItem(selectedItem);
							if (desc.length() == 0) {
								desc = getString(R.string.listening_to,
										ActionBarHelper.getPodcastTitle(Podcast4740.this, themeId));
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									desc);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(actualPos);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// The item is kept for onPrepareDialog, which starts the matching info
						// task once the progress dialog appears.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(actualPos);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.getTrackType().isLiveStream()) {

						// A bound cache takes the request directly; otherwise a DOWNLOAD intent
						// carries the URI and AUTOPLAY. This case passes true where plain download
						// passes false, and AudioCacheServiceReceiver starts playback on
						// DOWNLOADED only when AUTOPLAY is true.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false,
									true);
						} else {
							final Intent downloadIntent = new Intent(
									"teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"teldedor.burmeseradio.extra.FROM_URI",
									selectedItem.getUri());
							downloadIntent.putExtra(
									"teldedor.burmeseradio.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						Analytics.trackEvent("Podcast", "Play", "Podcast4740");
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(actualPos);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.getTrackType().isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false,
									false);
						} else {
							final Intent downloadIntent = new Intent(
									"teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"teldedor.burmeseradio.extra.FROM_URI",
									selectedItem.getUri());
							downloadIntent.putExtra(
									"teldedor.burmeseradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(actualPos);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 15: // play
				// Play (15) and stream (14) follow the same path through playTrack.
				playTrack(actualPos);
				Analytics.trackEvent("Podcast", "Play", "Podcast4740");
				break;
			case 14: // stream
				playTrack(actualPos);
				Analytics.trackEvent("Podcast", "Play", "Podcast4740");
				break;
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentPos = isCurrentList && playlist.isCurrentIndex(actualPos);
					// Pause, stop and rewind act on the service only for its current track in this
					// playlist; isCurrentPos already implies isCurrentList.
					if (isCurrentList && isCurrentPos) {
						audioService.refresh();
						audioService.setActive(true);

						final Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentPos = isCurrentList && playlist.isCurrentIndex(actualPos);
					if (isCurrentList && isCurrentPos) {
						audioService.refresh();
						audioService.setActive(true);

						final Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18: // rewind
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentPos = isCurrentList && playlist.isCurrentIndex(actualPos);
					if (isCurrentList && isCurrentPos) {
						audioService.refresh();
						audioService.setActive(true);
						// For the playing track, the player seeks to 0 and the saved cache
						// progress is reset as well. For any other track only the saved progress
						// is reset, which needs the cache service, and the rows are redrawn only
						// if a reset happened.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(actualPos), 0);
						}
						rewound = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(actualPos), 0);
							rewound = true;
						}
					}
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(actualPos);
					if (selectedItem != null) {
						// Deletion goes through the bound cache or through a DELETE intent; the
						// DELETED broadcast then shows a toast if the URI is in this playlist.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.getUri());
						} else {
							final Intent deleteIntent = new Intent(
									"teldedor.burmeseradio.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"teldedor.burmeseradio.extra.FROM_URI",
									selectedItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Restores the saved track-info and status fields, then picks the playlist source. If the
	 * manager is idle, an expandable playlist is loaded from JSON, and a plain one is built from
	 * resource arrays and shown at once. If the manager is busy, only expandability and the
	 * spinner are restored, and the pending result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		Analytics.init(this);

		if (themeId == -1) {
			themeId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast4740");
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setupActionBar(bar, false,
					themeHelper.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, bar, themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		// hook up the background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast4740_background_image);
		}

		// Stays true unless a track-info item was still being fetched when the state was saved.
		boolean shouldRetrievePlaylist = true;

		if (savedInstanceState != null) {
			// restore the state
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				shouldRetrievePlaylist = false;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingListSync = false;

		if (!Podcast4740_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Podcast4740_track_types,
					R.array.Podcast4740_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); a shown or pending
				// track-info request passes 0 instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || !shouldRetrievePlaylist) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Podcast4740/podcast_playlist_255585_215647_4740")
						.setTracks(
								this,
								R.array.Podcast4740_track_files,
								R.array.Podcast4740_track_titles,
								R.array.Podcast4740_track_descriptions,
								R.array.Podcast4740_track_types)
						.setMode(PlaylistMode.MANUAL).setShuffleMode(currentShuffleMode())
						.setRepeatMode(RepeatMode.OFF).setDetailActivity("teldedor.burmeseradio.Podcast4740_Episode")
						.build();
				updateList(lv);
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags come from the saved bundle above, so they are only
				// computed on a fresh start.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Podcast4740_track_types,
						R.array.Podcast4740_track_files);
			}
			if (Podcast4740_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// map fixed volume keys to our stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.setupLayout(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		ScreenHelper.applyScreenSettings(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded once, at creation.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-row menu from the item, its cache status and the playback state. Each entry
	 * uses a group id as the action code and the ListView position as its item id, which
	 * onContextItemSelected decodes. Without a bound cache service only share is offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position;

		// adjust for list offset so we can get the right item from the playlist
		pos += listOffset;

		if (playlist != null && playlist.isValidIndex(pos)) {

			final AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Items that need no download, are local, or are already cached get the playback
				// entries; the others get download and stream entries.
				if (item == null
						|| (!item.isDownloadable() || item.isLocal() || audioCacheService
								.isCached(item.getUri()))) {
					// enable playlist and downloaded item menu option
					boolean canPlay = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(pos));

					// canPlay above is true when this row is the service's current track in this
					// playlist.
					PlaybackState playbackState = playlist.getPlaybackState();
					// Play is offered unless this is the current track and it is playing.
					if (!canPlay || playbackState != PlaybackState.Playing) {
						// either not current track or the current track isn't playing
						menu.add(15,
								info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (canPlay) {
						// this item is the current one
						if (playbackState == PlaybackState.Playing
								|| playbackState == PlaybackState.Preparing) {
							menu.add(16,
									info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17,
									info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18,
									info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int seekPosition = audioCacheService
								.getProgress(item.getUri());
						// For a track that is not current, rewind depends on a saved cache
						// position above zero.
						if (seekPosition > 0) {
							menu.add(18,
									info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(19, info.position,
								0, R.string.audio_context_menu_delete);
					}
				} else {
					// stream item menu options
					if (showDownloadOptions) {
						final String downloadUri = item.getUri();
						boolean canDownload = false;
						if (audioCacheService != null) {
							final CacheStatus status = audioCacheService.getStatus(downloadUri);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing; "download and play" is also hidden while it
							// is streaming.
							canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					final String itemUri = item.getUri();
					boolean enableCancel = false;
					if (audioCacheService != null) {
						enableCancel = (audioCacheService.getStatus(itemUri) == CacheStatus.DOWNLOADING);
					}
					if (enableCancel) {
						menu.add(13, info.position,
								0, R.string.audio_context_menu_cancel_download);
					}

					final String streamUri = item.getUri();
					boolean canStream = false;
					if (audioCacheService != null) {
						final CacheStatus status = audioCacheService.getStatus(streamUri);
						// Stream is hidden while the item is streaming, downloading, downloaded or
						// playing.
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
					}
					if (canStream) {
						menu.add(14,
								info.position, 0,
								R.string.audio_context_menu_stream);
					}

					boolean canPlay = false;
					if (audioService != null) {
						canPlay = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(pos);
					}
					if (canPlay && audioService.isPlaying()) {
						menu.add(16,
								info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (canPlay && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(17,
								info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18,
									info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18,
								info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			}

			if (shareMenuEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * DIALOG_TRACK_INFO inflates the view that is kept in trackInfoView for onPrepareDialog to
	 * fill; DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel listener
	 * receives this activity; id 0 comes from DialogFactory.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Podcast4740$TrackInfoOkListener(this))
					.setOnCancelListener(new Podcast4740$TrackInfoCancelListener(this)).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new GettingTrackInfoCancelListener(this));
			break;
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater supportInflater = getSupportMenuInflater();
		supportInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// hook up the share menu item and provider, or remove it if necessary
		if (shareActionEnabled) {
			// The share provider gets an intent built now, so it reflects the track at the time
			// the menu is created.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(supportInflater, menu);

		// refreshItem is captured here, and a spinner requested before the menu existed is started
		// now.
		if (needRefreshAction) {
			// hook up the refresh menu item, or remove it, as necessary
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		final AudioService myService = audioService;

		// A running track-info task is cancelled with interruption allowed, and the item and
		// service references are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// Both the image and the background drawable are cleared from the view before the
		// reference is dropped.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// adjust for list offset
		int pos = position + listOffset;

		// A row click opens the episode screen at the playlist index; the playlist is first
		// published in the manager's static slot, and the launch is deferred through
		// ActivityHooks.runWhenReady.
		if (pos >= 0) {
			Intent episodeIntent = new Intent(this, Podcast4740_Episode.class);
			episodeIntent.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", pos);
			Podcast4740_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.runWhenReady(Podcast4740.this, new ExpandRunnable(this, episodeIntent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent(
					"Podcast", "Refresh", "Podcast4740");
			Analytics.trackEvent("Podcast",
					"Refresh", null);
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode shuffle_on = ShuffleMode.SHUFFLE;
			// The shuffle items report unhandled, so the chain in the return statement gets them.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode shuffle_mode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				// The repeat items count as handled only with a playlist loaded; otherwise they
				// fall through to the helper and the superclass.
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK,
						null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS,
						null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentPosition = playlist.getCurrentIndex();
				if (isCurrentList && currentPosition != -1) {
				final Intent episodeIntent = new Intent(this, Podcast4740_Episode.class);
				episodeIntent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				episodeIntent.putExtra("TRACK_INDEX", currentPosition);
				Podcast4740_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			handled = false;
			break;
		}
		// Short-circuits: ActionBarHelper sees only items not handled above, and the superclass
		// only those the helper declines.
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// The scroll position is saved on every pause, so updateList can restore it later.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, copies the trackInfo fields into its views. For the progress dialog,
	 * starts the lookup task that matches the item: metadata for a live stream, an asset reader
	 * for an asset, or a file reader otherwise.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View v;
				ScrollView sv;

				// A missing title shows track_has_no_title; each other section shows its heading,
				// rule and text together, or hides all three.
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				View v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// The saved scroll offset is applied from a posted runnable, so it
							// runs after this pass rather than during it.
							sv.post(new TrackInfoScrollRunnable(this, sv));
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// this is a stream; need to update async
					if (hasNewHtml(item.getUri())) {
						trackInfoItem = item;
						Podcast4740$StreamMetadataCallback cb = new Podcast4740$StreamMetadataCallback(this, item);
						MetadataTask trackInfoTask = new MetadataTask(
								cb);
						this.trackInfoTask = trackInfoTask;
						// The callback delivers the result; the task is kept in the field so
						// onDestroy can cancel it.
						trackInfoTask.execute(new String[] { item.getUri() });
					} else {
						showMetadata(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					Podcast4740$TrackInfoCallback cb = new Podcast4740$TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask trackInfoTask = new AssetInfoTask(cb);
						this.trackInfoTask = trackInfoTask;
						try {
							final String filePath = item.getUri();
							// Asset paths use the playlist id as the folder: id "P" and URI
							// "a.mp3" open "P/a.mp3", and a null or empty id opens the URI alone.
							final String folderPath = playlist != null ? playlist.getId() : null;
							String trackPath;
							if (folderPath == null || "".equals(folderPath)) {
								trackPath = filePath;
							} else {
								trackPath = folderPath + "/" + filePath;
							}
							trackInfoTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(trackPath) });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the task and item are dropped and the
							// file error is posted to the UI thread.
							this.trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new FileErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask trackInfoTask = new FileInfoTask(cb);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// something bad happened -- we just told the user we were
				// getting track info, but trackInfoItem is null
				if (uiHandler != null) {
					// The progress dialog is already showing with nothing to fetch, so a runnable
					// is posted to handle it and the event is recorded.
					uiHandler.post(new NullItemRunnable(this));
				}
				Analytics.trackEvent("Podcast",
						"Show Track Info", "Error (AudioItem null)");

			}
			break;
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service holds this playlist and the
		// playlist has a current index, the same test onOptionsItemSelected applies.
		final MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentPosition = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentList && currentPosition != -1);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, the manager's last status picks the refresh: EXPANDED
		// expands again, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistIsExpandable) {
			ActivityHooks.onRestart();
			final PlaylistStatus status = Podcast4740_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume applies it to the ListView.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so later resumes keep the live scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// request the ListView's instance state and save it in the Bundle
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);

		// A track-info item still being fetched is saved, and its presence makes onCreate load
		// with a max age of 0.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is written only while the dialog is shown; otherwise no
		// offset is saved and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);

		ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);

		streamMode = PodcastPreferences.getPlayMode(this);

		// Binds the audio service unless it is bound or a bind is pending; the cache service below
		// uses its own flag pair the same way.
		startAudioService();

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			final Intent prepareCacheIntent = new Intent(
					"teldedor.burmeseradio.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(prepareCacheIntent, audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only after onStop has cleared it, and each filter lists
		// exactly the actions that receiver's onReceive checks.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
					.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast4740$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"teldedor.burmeseradio.broadcast.STATE_CHANGED");
			serviceFilter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("teldedor.burmeseradio.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast4740$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("teldedor.burmeseradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast4740$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter loadPlaylistFilter = new IntentFilter(
					"teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadPlaylistFilter
					.addAction("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadPlaylistFilter
					.addAction("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadPlaylistFilter
					.addAction("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loadPlaylistFilter
					.addAction("teldedor.burmeseradio.Podcast4740.PlaylistManager.broadcast.ERROR");
			loadPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast4740$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, loadPlaylistFilter);
			}
		}

		Analytics.startSession(this, "Podcast");
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			// An expandable playlist is saved unless the manager is already saving.
			if (!Podcast4740_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}

		// Unbinds whether the bind has completed or is still pending, since bindService registered
		// the connection in both cases.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter drops its cache store before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setCacheStore((AudioCacheStore) null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are nulled so the lazy lookups and the receivers' null checks start again after
		// the next onStart.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner along with any recorded request, so the next menu creation does not
		// replay it.
		hideRefreshProgress();

		ActivityHooks.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService myService = audioService;
	}

}
