/*
 * Runs a podcast's track list screen: it builds or loads the playlist, shows it through a
 * PlaylistAdapter, and drives a bound audio service for playback and a bound audio cache service
 * for downloads. onStart binds both services and registers four broadcast receivers. onStop saves
 * an expandable playlist, unbinds the services and unregisters the receivers, so service state
 * exists only between those two calls. An expandable playlist reaches the screen later, through
 * playlist manager broadcasts that replace it and rebind the adapter. Menu choices and button
 * clicks become start intents for the services, and static helpers let the companion receivers and
 * callbacks reach private state.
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

public class Podcast4745 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Compared by hasNewHtml with a live stream's URI before that stream's metadata is fetched,
	 * and kept across restarts under LastBad7Html. It is volatile, so a write on one thread is
	 * seen by reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * When restored as true, onCreate loads the playlist with max age 0, and onSaveInstanceState
	 * records the info dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info dialog 3 is fetching. It is saved in the bundle, and a restored one also
	 * forces a max-age-0 load in onCreate.
	 */
	AudioItem trackItem;
	/**
	 * The running metadata or file info task; onDestroy cancels it.
	 */
	InfoLoaderTask pendingTask;
	/**
	 * Texts shown in the track info dialog, filled by fillTrackInfo and saved across restarts; a
	 * null or empty one hides its row in onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Scroll offset of the info dialog, read from the live scroll view when state is saved.
	 */
	int scrollY;
	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * Cache loader started when this list's cache file finishes loading; onStop cancels it.
	 */
	CacheLoaderTask loaderTask;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private String statusText;
	/**
	 * -1 until onCreate looks up the theme index.
	 */
	int themeId = -1;
	/**
	 * The screen's current playlist; playlist manager broadcasts replace it, and setPlaylist hands
	 * it to the audio service.
	 */
	Playlist playlist;
	private PlayMode playbackMode = PlayMode.STREAM;
	private Toast toast = null;
	private Parcelable listState;
	AudioService audioService;
	boolean audioCacheBound;
	AudioCacheService audioCacheService;
	/**
	 * serviceBound and serviceBindPending together stop a second bindService call before the first
	 * one reports back; onStop unbinds when either is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Set when onStart requests the cache service bind, so that onStop still unbinds even if the
	 * connection never came back.
	 */
	private boolean audioCacheStarted;
	private Podcast4745$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast4745$AudioServiceReceiver audioServiceReceiver;
	private Podcast4745$SetRingtoneReceiver ringtoneReceiver;
	private Podcast4745$PlaylistManagerReceiver playlistReceiver;
	/**
	 * The three ringtone flags gate context menu groups 1 to 3; while a flag is false, its group
	 * does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareAllowed = true;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareProviderEnabled = false;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a spinner request made before the menu's refresh item existed; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * While false, onCreateOptionsMenu removes the refresh item and forgets refreshItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private View trackInfoView;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * When set, and a playlist and the service both exist, the next bindListAdapter may start
     * track 0 and then clears the flag; onCreate resets it.
     */
    boolean pendingSync;
    boolean customFlag = false;
	/**
	 * Bound to the looper of the thread that constructs the activity, so the runnables posted to
	 * it run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Added to list positions, and to context menu ids that carry those positions, to get playlist
	 * indices.
	 */
	private int listOffset;
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

    /**
     * Gates the download and download-and-play context menu entries; they stay hidden while it is
     * false.
     */
    private static boolean downloadMenuEnabled = false;

    private ServiceConnection serviceConnection = new Podcast4745$AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Podcast4745$AudioCacheServiceConnection(this);
	private PositionTimer listController = new PositionTimer(new PositionCallback(this));
    AudioCacheStore detailsTask;
    Runnable statusChangeRunnable = new UpdateRunnable(this);
    /**
     * Preference keys under which saveListState stores the playback state name and the current
     * index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Hands a playlist track to SetRingtoneService as a ringtone, notification or alarm sound,
     * once external storage is mounted, the index is valid and the track is not a live stream. A
     * plain ringtone is refused when TelephonyManager reports PHONE_TYPE_NONE, but notification
     * and alarm sounds are still allowed then. Each refusal shows a long toast. ringtoneTypeName
     * throws IllegalArgumentException for any type other than the three RingtoneManager types it
     * names.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
    	boolean mountedReadWrite = false;
    	String storageState = Environment.getExternalStorageState();
    	// Only MEDIA_MOUNTED passes; a read-only mount falls through to the no-storage toast.
    	if (Environment.MEDIA_MOUNTED.equals(storageState)) {
    		mountedReadWrite = true;
    	}
    	if (mountedReadWrite) {
    		if (playlist != null) {
    			AudioItem selectedItem = null;
    			if (playlist.isValidIndex(trackIndex)) {
    				selectedItem = playlist.getItem(trackIndex);
    			}
    			if (selectedItem != null) {
    				if (selectedItem.getTrackType().isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
    							Toast.LENGTH_LONG).show();    					
    				} else {
    					boolean mayHaveThreeGConnection = true;
    					// a device without a phone radio cannot use a ringtone
    					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    					if (tm != null) {
    						int phonePhoneType = tm.getPhoneType();
    						// If no TelephonyManager is returned, the device is assumed to have a
    						// phone radio.
    						mayHaveThreeGConnection = phonePhoneType != TelephonyManager.PHONE_TYPE_NONE;
    					}
    					if (! mayHaveThreeGConnection && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					} else {
    						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    						ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
    						// The playlist id is sent as the folder, the same id that
    						// onPrepareDialog puts in front of asset paths.
    						ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
    						ringtoneIntent.putExtra("teldedor.burmeseradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Asks the playlist manager service to load the list saved in Podcast4745_playlist.json,
     * passing maxAge in milliseconds; the result comes back as a broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
		Intent manageIntent = new Intent("teldedor.burmeseradio.Podcast4745.PlaylistManager.action.LOAD", null, this,
				Podcast4745_PlaylistManager.class);
		manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast4745_playlist.json");
		manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(manageIntent);
    }
    
    /**
     * The shuffle mode of this list is fixed to sequential.
     * @return the shuffle mode to use for the playlist
     */
    final ShuffleMode getShuffleMode() {
    	ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getShuffleMode();
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }

    /**
     * Creates the PlaylistAdapter the first time, and later gives the existing one the current
     * playlist and, when bound, the cache service. It then scrolls to the position saveListState
     * stored, defaulting to row 0 at offset 0, and handles a pending sync once.
     */
    private void bindListAdapter(ListView view) {
        if (view != null) {
        	if (getListAdapter() == null) {
        	    setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast4745));
        	} else {
        		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        			if (audioCacheService != null) {
        				adapter.setCacheStore(audioCacheService);
        			}
        		}
        	}
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
        		int index = prefs.getInt("listIndex", 0);
        		int top = prefs.getInt("listTop", 0);
        		getListView().setSelectionFromTop(index, top);
        	}
        	if (pendingSync && playlist != null && audioService != null) {
        		boolean sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Track 0 starts only when the service is stopped, or paused on a different list;
        		// a service that is playing, or paused on this list, is left alone.
        		if (audioService.isStopped() || (audioService.isPaused() && ! sameAudioPlaylist)) {
        			playTrack(0);
        		}
        		pendingSync = false;
        	}
        }
    }

	/**
	 * Prepare the Share intent. If the Audio Service has now-playing text,
	 * describe the track it is playing; otherwise describe the playlist's
	 * current track, or fall back to generic text naming the app.
	 * @return Intent that can be used for a Share menu item.
	 */
    private Intent buildShareIntent() {
    	String nowPlaying = "";
        if (audioService != null && audioService.isActive()) {
			String message = audioService.getNowPlayingText();
			// Text equal to the no_track string counts as no text.
			if (message != null && message.length() > 0 && ! message.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, message);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				// The URI is appended after a space; for example, text T and URI u give the
				// listening_to string filled with T, then a space and u.
				nowPlaying += item.getUri();
			}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	// A current index of -1 means no track is selected, which leads to the generic text
        	// below.
        	nowPlaying = describeItem(playlist.getCurrentItem());
        }
		// An empty description falls back to listening_to filled with the podcast title from
		// ActionBarHelper.
		String shareText = nowPlaying.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeId)) : nowPlaying;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

    /**
     * Makes trackIndex current. When the item exists and the audio service is bound, it hands over
     * the playlist and starts the service with the service's own play action. A stored cache
     * progress of 0 or more goes along as SEEK_TO so playback resumes there; a negative value
     * sends none. The list adapter must be set before this is called, since the item is read from
     * it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
    	AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
    	if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);

            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
            	int seekTo = audioCacheService.getProgress(item.getUri());
            	if (seekTo >= 0) {
            		startServiceIntent.putExtra("teldedor.burmeseradio.extra.SEEK_TO", seekTo);
            	}
            }
            startService(startServiceIntent);
            // Cleared so that setStatusText looks the title view up again.
            trackTitleView = null;
			if (! serviceBound) {
				serviceBindPending = true;
				// If no bind is recorded, the same intent is used to bind, and the pending flag
				// keeps bindAudioService from binding a second time.
				bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
	    }
    }

    /**
     * Builds share text for one item: listening_to filled with the title, a parenthesised album,
     * artist and publication date where present, then the URI. An item with no title gives just
     * its URI. For example, title T, artist A, date D and URI u give T (A, D) u, while album B
     * with no artist and no date gives T (B) u. A null item, or one with no title and no URI,
     * leaves the filler empty, but listening_to is still applied.
     */
    private String describeItem(AudioItem item) {
    	String nowPlaying = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				// formatted as: title (album, artist, publication date), each part only when present
				String album = item.getAlbum();
				String artist = item.getArtist();
				String published = item.getPubDate();
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean havePublished = published != null && published.length() > 0;
				if (haveAlbum || haveArtist || havePublished) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (havePublished) {
							// pubDate is parsed by DateParser and shown as an abbreviated date
							// without a time.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(published).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						title += artist;
						if (havePublished) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(published).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (havePublished) {
						title += DateUtils.formatDateTime(this, DateParser.parse(published).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.getUri();
				nowPlaying = title;
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Clears the pending task and item, then posts ShowInfoRunnable on mainHandler so the dialog
	 * is updated on that handler's thread.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		pendingTask = null;
		trackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new ShowInfoRunnable(this, item, metadata));
		}
	}

	/**
	 * Puts the indeterminate progress view on the refresh item; when the menu is not built yet,
	 * progressWhenReady defers this to onCreateOptionsMenu.
	 */
	private void showRefreshing() {
        if (refreshItem != null) {
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

	/**
	 * Also clears the deferred request, so a later menu build does not start a spinner.
	 */
	final void hideRefreshing() {
        if (refreshItem != null) {
        	refreshItem.setActionView(null);
        }
        progressWhenReady = false;
	}

	/**
	 * True for any non-null value other than lastBadHtml; null never counts as new.
	 */
	private boolean hasNewHtml(String html) {
		boolean newHtml = false;
		newHtml = html != null && ! html.equals(lastBadHtml);
		return newHtml;
	}

	/**
	 * Builds a manual playlist with this list's fixed id and no tracks set, and makes it the
	 * manager's current playlist. It then asks the manager service to fill the list from the four
	 * track resource arrays and save it to Podcast4745_playlist.json. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status is received. If the builder returns null, a
	 * toast is shown and the existing list is rebound.
	 */
	final void expandPlaylist() {
		Intent manageIntent = new Intent("teldedor.burmeseradio.Podcast4745.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Podcast4745_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder.setId("Podcast4745/podcast_playlist_255585_215647_4745").setMode(PlaylistMode.MANUAL)
			.setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
			.setDetailActivity("teldedor.burmeseradio.Podcast4745_Episode").build();
		if (newPlaylist != null) {
			Podcast4745_PlaylistManager.setCurrentPlaylist(newPlaylist);
			manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4745_track_files);
			manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4745_track_titles);
			manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast4745_track_descriptions);
			manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4745_track_types);
			manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast4745_playlist.json");
			manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(manageIntent);
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}


    /**
     * Stores the text so that onSaveInstanceState can keep it, and caches the title view; if the
     * layout has no track_title view, only the field changes.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

	/**
	 * Records the first visible row and its top offset in pixels. For example, row 12 scrolled 30
	 * px under the top edge saves listIndex 12 and listTop -30, which bindListAdapter passes to
	 * setSelectionFromTop. The playlist's playback state name and current index are stored too.
	 */
	private void saveListState() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = topView == null ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes the values to storage before it returns.
				editor.commit();
			}
		}
	}

	final void savePlaylist() {
		Intent manageIntent = new Intent("teldedor.burmeseradio.Podcast4745.PlaylistManager.action.SAVE", null, this,
				Podcast4745_PlaylistManager.class);
		manageIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", "Podcast4745_playlist.json");
		// The manager takes the list from its static current playlist, so that playlist is set
		// before the service is started.
		Podcast4745_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manageIntent);
	}

	/**
	 * Returns the localized name shown in ringtone toasts for a RingtoneManager type.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Handles the player buttons. Play hands the playlist over and sends the service's play action
	 * for the current index, or 0 when there is no playlist; pause and stop send their own
	 * actions. Prev and next go to the service only while it holds this playlist; otherwise they
	 * just move the playlist's current track and redraw. The repeat box cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Handed over first so that TRACK_INDEX refers to this list.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startServiceIntent.putExtra("teldedor.burmeseradio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					startServiceIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
					startService(startServiceIntent);
					Analytics.trackEvent("Podcast", "Play", "Podcast4745");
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(TrackAdvance.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// the new shuffle mode is worked out but not applied
				ShuffleMode newMode;
				String message;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// currentMode is the mode that setRepeatMode last stored.
				RepeatMode currentMode = RepeatMode.valueOf(getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity",
						MODE_PRIVATE).getString("REPEAT_MODE", defaultRepeatMode().name()));
				switch (currentMode) {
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
	 * Turns a context menu item back into a playlist index, item id plus listOffset, and acts on
	 * the group set in onCreateContextMenu: 1 to 3 ringtone types, 4 share, 6 track info, 11
	 * download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18
	 * rewind, 19 delete. An id of -1, or any other group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			index += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (canSetRingtone) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (canSetNotification) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (canSetAlarm) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String nowPlaying = describeItem(shareItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ActionBarHelper.getPodcastTitle(this, themeId));
							}
	
					        shareIntent = new Intent(Intent.ACTION_SEND);
				            shareIntent.setType("text/plain");
				            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				if (playlist != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						info.getTrackType().isLiveStream();
						trackItem = info;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the info fetch
						// for trackItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isDownloadable() && ! item1.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							// Cases 11 and 12 differ only in this last argument and in the
							// AUTOPLAY extra; with AUTOPLAY true, the cache receiver starts
							// playback once the DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
							audioCacheService.download(item1.getUri(), false, true);
						} else {
							// Put the item in the download cache
							Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", item1.getUri());
							intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Podcast", "Play", "Podcast4745");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isDownloadable() && ! item1.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item1.getUri(), false, false);
						} else {
							// Put the item in the download cache
							Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", item1.getUri());
							intent.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}				
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it, the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.getUri());
					}				
				}
				break;
			case 14:
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast4745");
				break;
			case 15:
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast4745");
				break;
			case 16:
				// Pause and stop act only on the track the service currently holds from this same
				// list.
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.refresh();
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.refresh();
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean doNotify = false;
					// For the service's current track, this seeks to 0 and resets the stored
					// progress; for any other track, only the stored progress is reset, so
					// playTrack later sends SEEK_TO 0. Nothing is redrawn when neither case
					// applies.
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String fileName = playlist.getItemUri(index);
							audioCacheService.setProgress(fileName, 0);
						}
						doNotify = true;
					} else if (audioCacheService != null) {
						String fileName = playlist.getItemUri(index);
						audioCacheService.setProgress(fileName, 0);
						doNotify = true;
					}
					if (doNotify) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null) {
						if (audioCacheService != null) {
							// Without a bound cache service, the DELETE intent starts the service
							// to remove the file.
							audioCacheService.deleteItem(item1.getUri());
						} else {
							Intent intent = new Intent("teldedor.burmeseradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("teldedor.burmeseradio.extra.FROM_URI", item1.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list screen and restores the track info and refresh state from a saved
		// bundle. When the playlist manager is not loading, an expandable list is requested from
		// the saved file, while a fixed one is built from the resource arrays and bound at once.
		// When the manager is loading, only the refresh flags are set, plus the spinner while it
		// is expanding; the list then arrives by broadcast.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		Analytics.init(this);
		// Looked up only while unset, so a value that is already set is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getPodcastIndex(this, "teldedor.burmeseradio.Podcast4745");
		}

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
        	ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageHelper.setImage(backgroundImage, getResources(), R.drawable.podcast4745_background_image);
        }

		boolean needRefresh = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String test = "got mLastBad7Html: " + lastBadHtml;
			trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackItem != null) {
				needRefresh = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		pendingSync = false;

		if (! Podcast4745_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4745_track_types,
				R.array.Podcast4745_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending info request or an open info dialog forces max age 0; otherwise a
				// saved list up to 86,400,000 ms old is accepted.
				long maxAge = needRefresh
					|| showingTrackInfo ? 0L
					: 24 * 60 * 60 * 1000; // 1 day in milliseconds
				loadPlaylist(maxAge);
			} else {
		        playlist = new PlaylistBuilder(this).setId("Podcast4745/podcast_playlist_255585_215647_4745")
				    .setTracks(this, R.array.Podcast4745_track_files, R.array.Podcast4745_track_titles,
				    	R.array.Podcast4745_track_descriptions, R.array.Podcast4745_track_types)
				    .setMode(PlaylistMode.MANUAL).setShuffleMode(getShuffleMode())
			        .setRepeatMode(RepeatMode.OFF).setDetailActivity("teldedor.burmeseradio.Podcast4745_Episode").build();
				bindListAdapter(listView);
			}
		} else {
			// Only a fresh start recomputes the flags; after a restart, the bundle's values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4745_track_types,
					R.array.Podcast4745_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast4745_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.applyScreenSettings(this);
		// remember the current display rotation
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = w.getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}
	}

    /**
     * Builds the per-track menu; each entry's id is the list position, and its group picks the
     * action that onContextItemSelected runs. Without the cache service, only share is offered. A
     * downloadable remote item not yet cached gets entries based on its cache status. Any other
     * item gets entries based on the playlist's playback state when it is the service's current
     * track. Rewind appears when the service position or the stored progress is above 0.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        int trackIndex = listOffset + pos;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
	        	menu.setHeaderTitle(item.getTitle());
        	} else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (audioCacheService != null) {
            	if (item != null && item.isDownloadable() && ! item.isLocalFile() && ! audioCacheService.isCached(item.getUri())) {
                    if (downloadMenuEnabled) {
                        String fileName = item.getUri();
                        boolean allowDownload = false;
                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(fileName);
                            // Download is offered only when the file is not queued, downloading,
                            // downloaded or playing; download-and-play also needs it not to be
                            // streaming.
                            allowDownload = status != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                        }
                        if (allowDownload) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String fileName = item.getUri();
                    boolean downloading = false;
                    if (audioCacheService != null) {
                        downloading = audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
                    }
                    if (downloading) {
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    fileName = item.getUri();
                    boolean allowStream = false;
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(fileName);
                        // Stream is offered when the file is in none of the streaming,
                        // downloading, downloaded or playing states.
                        allowStream = status != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING;
                    }
                    if (allowStream) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    // Current means the service holds this same list and this index is its current
                    // one.
                    boolean currentTrack = this.audioService != null && playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                    if (currentTrack && audioService.isPlaying()) {
                		// can always pause if playing
	                    menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
	                    menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
	                    if (audioService != null && audioService.getPosition() > 0) {
	                    	menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
	                    }
		            } else if (audioCacheService.getProgress(item.getUri()) > 0) {
	                    menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
		            }
            	} else {
                    boolean currentTrack = this.audioService != null && playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
	                PlaybackState state = playlist.getPlaybackState();
                    // Play shows for every track except the current one while it is playing.
                    if (! currentTrack || state != PlaybackState.Playing) {
	                    menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
		                    menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop shows for the current track in any state but Stopped.
                        if (state != PlaybackState.Stopped) {
		                    menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }
	                    if (audioService != null && audioService.getPosition() > 0) {
	                    	menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
	                    }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
	                    menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for files already in the cache.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                		menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
            	}
        	}
        	if (shareAllowed) {
	        	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 is the track info dialog whose view is kept in
     * trackInfoView for onPrepareDialog, and 3 is an indeterminate progress dialog shown while
     * info is fetched; other ids go to the superclass.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
		LayoutInflater inflater;
		switch (id) {
		case 0:
	        dialog = DialogFactory.createDialog(this);
			break;
		case 2:
    		inflater =  LayoutInflater.from(this);
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	    	dialog = (new AlertDialog.Builder(this))
	    		.setTitle(R.string.track_info_dialog_title)
	    		.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Podcast4745$OkClickListener(this))
				.setOnCancelListener(new Podcast4745$CancelListener(this))
	    		.create()
	    		;
			break;
		case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new Podcast4745$ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps the share item only when the share provider is enabled, giving it a fresh share intent
	 * on each build. Keeps refresh only when needRefreshAction is set, storing it for
	 * showRefreshing. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareProviderEnabled) {
	        MenuItem share = menu.findItem(R.id.share);
	        if (share != null) {
	            ShareActionProvider shareProvider = (ShareActionProvider) share.getActionProvider();
	            if (shareProvider != null) {
	                shareProvider.setShareHistoryFileName("share_history.xml");
	                shareProvider.setShareIntent(buildShareIntent());
	            }
	        }
        } else {
	    	menu.removeItem(R.id.share);
        }
		ActionBarHelper.addMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
				showRefreshing();
	        }
		} else {
			refreshItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running info task and drops the references to the item, the service and the
	 * background image's drawables.
	 */
	@Override
	protected void onDestroy() {
        ActivityHooks.onDestroy(this);
	    super.onDestroy();
        AudioService audioServiceToStop = audioService;
        if (pendingTask != null) {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        trackItem = null;
        audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped track; a negative index does nothing. The playlist
	 * is made the manager's current playlist before ActivityHooks.runWhenReady starts the episode
	 * screen.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = listOffset + position;
		if (index >= 0) {
            Intent show = new Intent(this, Podcast4745_Episode.class);
            show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // if already running
            show.putExtra("TRACK_INDEX", index);
			Podcast4745_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.runWhenReady(this, new ExpandRunnable(this, show));
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Handles option items; any item left unhandled goes to ActionBarHelper and then to the
	 * superclass. Repeat items count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.preferences:
			Intent show = new Intent(this, PodcastPreferences.class);
			startActivity(show);
			handled = true;
			break;
		case R.id.refresh:
			// Saved first so the rebound list returns to the same scroll position after expansion.
			saveListState();
			expandPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast4745");
			Analytics.trackEvent("Podcast", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode newMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			boolean enabled = false;
			int index = -1;
			// Opens the current track only when the service holds this list and a track is
			// current; otherwise a toast says there is none.
			if (playlist != null && audioService != null) {
				enabled = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
				if (enabled && index != -1) {
					Intent current = new Intent(this, Podcast4745_Episode.class);
					current.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					current.putExtra("TRACK_INDEX", index);
					Podcast4745_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		default:
            break;
		}
		if (! handled) {
			if (! ActionBarHelper.handleMenuItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}
		return handled;
	}

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Stores the scroll position each time the screen leaves the front, for bindListAdapter to
        // restore.
        saveListState();
        retainingConfig = false;
    }

	/**
	 * For dialog 2, fills each row from the track info fields, hiding the heading, divider and
	 * text of any row whose field is empty; a missing title shows track_has_no_title. For dialog
	 * 3, starts the info task for trackItem. A live stream gets a metadata fetch unless its URI
	 * equals lastBadHtml, in which case empty metadata is shown at once. An asset is opened from
	 * the app's assets, and other files go to FileInfoTask. Each task is kept in pendingTask so
	 * onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	TextView textView;
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					CharSequence message;
					if (trackTitle != null && trackTitle.length() > 0) {
						message = trackTitle;
					} else {
						message = getString(R.string.track_has_no_title);
					}
					textView.setText(message);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
			            ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scrollview != null) {
			            	scrollview.post(new Podcast4745$ScrollToEndRunnable(this, scrollview));
			            }
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackItem;
			if (item != null) {
	        	if (item.getTrackType().isLiveStream()) {
	        		if (hasNewHtml(item.getUri())) {
						trackItem = item;
						MetadataTask task = new MetadataTask(new Podcast4745$MetadataCallback(this, item));
						pendingTask = task;
						task.execute(item.getUri());
	        		} else {
	        			showTrackInfo(item, StreamMetadata.empty());
	        		}
	        	} else {
					trackItem = item;
					Podcast4745$FileInfoCallback cb = new Podcast4745$FileInfoCallback(this, item);
        			if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(cb);
						pendingTask = task;
        				try {
        					String fileName = item.getUri();
        					// Assets live under the playlist id as a folder; for example, id P and
        					// URI a.mp3 open P/a.mp3, and a null or empty id opens the URI alone.
        					String folder = playlist != null ? playlist.getId() : null;
							if (folder != null && ! "".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
        					task.execute(getAssets().openFd(fileName));
        	        	} catch (IOException e) {
        	        		e.printStackTrace();
        					pendingTask = null;
        					trackItem = null;
        					if (mainHandler != null) {
        						mainHandler.post(new FileErrorRunnable(this, item));
        					}
        	        	}
        			} else {
						FileInfoTask task = new FileInfoTask(cb);
						pendingTask = task;
						task.execute(item.getUri());
        			}
	        	}
			} else {
				// With no item to describe, NullItemRunnable is posted and an analytics error
				// event is logged.
				if (mainHandler != null) {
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
		// goto_current_track is visible only when the service holds this same list and the list
		// has a current track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			int index = -1;
			if (playlist != null && audioService != null) {
				enabled = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
			}
			item.setVisible(enabled && index != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable list, re-reads the manager's stored status: EXPANDED starts a new
	 * expansion, SAVED reloads while accepting a file up to one day old, and any other status
	 * leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast4745_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
		        loadPlaylist(24 * 60 * 60 * 1000); // 1 day in milliseconds
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it once and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
        ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state and the info dialog state. The dialog scroll offset is saved
	 * only while the dialog shows, so otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

		if (trackItem != null) {
			outState.putParcelable("GettingTrackInfo", trackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				scrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and, once, the cache service, then registers each receiver only
	 * while its field is null, so repeated onStart calls never register twice. Some registered
	 * actions, such as CANCELLED, TRACK_CHANGED and PLAYLIST_SAVED, have no branch in their
	 * receiver and change nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
        playbackMode = PodcastPreferences.getPlayMode(this);
		bindAudioService();
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            bindService(new Intent("teldedor.burmeseradio.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for broadcasts from the services
        if (audioCacheReceiver == null) {
        	IntentFilter filter = new IntentFilter("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
        	filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
        	filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
        	filter.addAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheReceiver = new Podcast4745$AudioCacheServiceReceiver(this);
        	if (audioCacheReceiver != null) {
        		registerReceiver(audioCacheReceiver, filter);
        	}
        }
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("teldedor.burmeseradio.broadcast.STATE_CHANGED");
        	filter.addAction("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("teldedor.burmeseradio.broadcast.POSITION_CHANGED");
        	filter.addAction("teldedor.burmeseradio.broadcast.TRACK_CHANGED");
        	filter.addAction("teldedor.burmeseradio.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Podcast4745$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, filter);
        	}
        }
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("teldedor.burmeseradio.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new Podcast4745$SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, filter);
        	}
        }
        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("teldedor.burmeseradio.Podcast4745.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new Podcast4745$PlaylistManagerReceiver(this);
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, filter);
        	}
        }
        Analytics.startSession(this, "Podcast");
    }

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache loader, unbinds both services and unregisters each receiver. It also
	 * resets the flags and fields so the next onStart binds and registers again.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
        	if (! Podcast4745_PlaylistManager.isSaving(this)) {
        		savePlaylist();
        	}
        }

        if (loaderTask != null) {
        	loaderTask.cancel(true);
        	loaderTask = null;
        }

        // A pending bind is released too, since bindService was already called for it.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // The adapter drops the cache service before that service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
        	adapter.setCacheStore((AudioCacheStore) null);
        }

        if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
		ActivityHooks.onStop(this);
    	Analytics.endSession(this);
    }

	@Override
	protected void onUserLeaveHint() {
    	AudioService audioService = this.audioService;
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

	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in
	 * the shared "teldedor.burmeseradio.SoundBoardActivity" preferences. One Toast is reused so
	 * quick taps replace its text instead of queueing. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode _repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(_repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(_repeatMode);
		}
		// save the change to preferences
		SharedPreferences audioPreferences = getSharedPreferences("teldedor.burmeseradio.SoundBoardActivity", MODE_PRIVATE);
		if (audioPreferences != null) {
			SharedPreferences.Editor prefsEditor = audioPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", _repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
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
	 * True when the service holds a list that isSamePlaylist accepts; it does not check whether
	 * the service is actually playing.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
			 && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	final void bindAudioService() {
		// Binds with the START action and player type 2; the pending flag stops repeated binds
		// until it is cleared.
		if (! serviceBound && ! serviceBindPending) {
			serviceBindPending = true;
			Intent bindIntent = new Intent("teldedor.burmeseradio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

	static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Static bridges such as this one let the receivers and callbacks reach private members.
	 */
	static void refreshList(Podcast4745 podcast, ListView view) {
		podcast.bindListAdapter(view);
	}

	/**
	 * Fills the track info fields from the item and, for a stream, from its metadata.
	 */
	static void fillTrackInfo(Podcast4745 podcast, AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after a blank line; for example,
			// News, then an empty line, then Song A.
			if (metadata.getSongTitle().length() > 0) {
				podcast.trackTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				podcast.trackTitle = item.getTitle();
			}
			// One line each: online when the status is non-zero, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			podcast.trackShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? podcast.getString(R.string.metadata_status_online)
							: podcast.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(podcast.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			podcast.trackTitle = item.getTitle();
			podcast.trackShoutcast = "";
		}
		// Always blank, so onPrepareDialog hides the artist, album and year rows.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackDescription = item.getDescription();
	}

	static boolean isPositionTracing() {
		return false;
	}

	static boolean isCachedOnDisk(Podcast4745 podcast, String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// service's path for that URI.
		return podcast.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(podcast.audioCacheService.getFilePath(uri)).exists();
	}

	static void postTrackInfo(Podcast4745 podcast, AudioItem item, StreamMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}

	/**
	 * Hands the given playlist to the Audio Service, keeping the service's current track
	 * and play state when it was playing the same list.
	 */
	static void syncServicePlaylist(Podcast4745 podcast, Playlist playlist) {
		if (podcast.audioService != null && playlist != null) {
			Playlist audioPlaylist = podcast.audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.sync();
				// When isIdentical holds, only the play state is copied; a list that is not the
				// same playlist returns early and is not handed over.
				if (! audioPlaylist.isIdentical(podcast.playlist)) {
					if (! audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int lastIndex = audioPlaylist.getCurrentIndex();
					// The stored index is trusted only if its item is the one the service is
					// playing. Otherwise, the playing item is looked up in the new list, first as
					// an item and then by URI, so a reordered list finds it at its new position.
					if (lastIndex == -1 || ! AudioItem.isSameItem(audioPlaylist.getItem(lastIndex), podcast.audioService.getCurrentItem())) {
						AudioItem lastAudioItem = podcast.audioService.getCurrentItem();
						if (lastAudioItem != null) {
							lastIndex = playlist.indexOf(lastAudioItem);
							if (lastIndex == -1) {
								lastIndex = playlist.indexOfUri(lastAudioItem.getUri());
							}
						} else {
							lastIndex = -1;
						}
					}
					// An index of -1, or any other index that is not valid, leaves the new list's
					// current track as it was.
					if (playlist.isValidIndex(lastIndex)) {
						playlist.setCurrentIndex(lastIndex);
					}
				}
				playlist.setPlaybackState(podcast.audioService.getState());
			}
			podcast.audioService.setPlaylist(playlist);
			podcast.audioService.refresh();
		}
	}

	static boolean isTextTracing() {
		return false;
	}

	static boolean isNewHtml(Podcast4745 podcast, String html) {
		return podcast.hasNewHtml(html);
	}

	static boolean isUserInitiated() {
		return true;
	}

	static int resetScrollY(Podcast4745 podcast) {
		podcast.scrollY = 0;
		return 0;
	}

	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static AudioItem clearTrackItem(Podcast4745 podcast) {
		podcast.trackItem = null;
		return null;
	}

	static boolean isLoadTracing() {
		return false;
	}

	static InfoLoaderTask clearPendingTask(Podcast4745 podcast) {
		podcast.pendingTask = null;
		return null;
	}

	static void setCurrentTimeText(Podcast4745 podcast, String timeDisplay) {
		// The view lookup is cached; without a time_current view, nothing is shown.
		if (podcast.timeCurrentView == null) {
			podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
		}
		if (podcast.timeCurrentView != null) {
			podcast.timeCurrentView.setText(timeDisplay);
		}
	}

	static void showStatusText(Podcast4745 podcast, String status) {
		podcast.setStatusText(status);
	}

	static void startCacheLoader(Podcast4745 podcast) {
		// Stored so that onStop can cancel it.
		podcast.loaderTask = new CacheLoaderTask(podcast);
		if (podcast.loaderTask != null) {
			podcast.loaderTask.execute(new Void[0]);
		}
	}

	static void playFirstTrack(Podcast4745 podcast) {
		podcast.playTrack(0);
	}

	static boolean clearPendingSync(Podcast4745 podcast) {
		podcast.pendingSync = false;
		return false;
	}

	static AudioCacheStore clearCacheStore(Podcast4745 podcast) {
		podcast.detailsTask = null;
		return null;
	}
}
