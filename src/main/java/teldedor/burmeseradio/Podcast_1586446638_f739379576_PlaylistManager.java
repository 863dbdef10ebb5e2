/*
 * Runs playlist work as a queued background service: each LOAD, EXPAND or SAVE intent is handled
 * in turn on the IntentService worker thread, while a CANCEL intent is caught earlier in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in the status field
 * and in private SharedPreferences, so other components can poll it through the static getStatus
 * helpers. Each outcome is then announced by a local broadcast. LOAD and EXPAND publish their
 * result through the static currentPlaylist, which a later EXPAND or SAVE reads, so those two
 * actions depend on an earlier successful LOAD or EXPAND.
 */
package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586446638_f739379576_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "teldedor.burmeseradio.Podcast_1586446638_f739379576.PlaylistManager.";

	private static final String PREFS_NAME = "teldedor.burmeseradio.Podcast_1586446638_f739379576.PlaylistManager";

	/**
	 * Preference key under which setStatus stores the enum name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_STREAM = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "teldedor.burmeseradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "teldedor.burmeseradio.PlaylistManager.extra.STATUS";

	
	/**
	 * Static so the playlist outlives this service instance, which the system destroys once its
	 * queue empties or after a cancel; broadcastLoaded and broadcastExpanded set it just before
	 * they broadcast.
	 */
	private static volatile Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	volatile private boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist accept the stored
	 * playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast_1586446638_f739379576_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored in the given file.
	 * @param filename
	 * @param maxAgeMillisecs 0 to ignore the age of the stored playlist
	 * @return the playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
		// store reports cancelled, and the method then returns null.
		Playlist playlist = null;

		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Despite its name this holds milliseconds, the same unit as
				// store.timestampMillis.
				long nowSecs = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled() && !store.hasError()) {
					long ageMillisecs = nowSecs - store.timestampMillis;
					// With maxAgeMillisecs of 86400000 (the LOAD default) and a file written 2
					// days ago, the age is 172800000 and the playlist is STALE; a timestamp in the
					// future gives a negative age and is STALE too.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist here, before onHandleIntent
						// decides whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status written by setStatus from any component, returning UNKNOWN when none
	 * was ever stored; a stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			String statusStr = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the persisted status rather than an instance field, so static callers
	 * without a service reference can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Transition STATUS: SAVING -> SAVED | ERROR_SAVING
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory status, which broadcast extras carry, in step with the persisted one;
	 * commit writes to disk before returning, on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Store of the load or save in progress; onStartCommand and onDestroy mark it CANCELLED from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	/**
	 * Last status set by this instance; it starts as UNKNOWN and is sent as EXTRA_STATUS in the
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Error broadcasts carry the current status so receivers can tell which step failed; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees
		// this playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same ordering as broadcastLoaded; the expanded playlist replaces the loaded one for
		// later EXPAND and SAVE intents.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public Podcast_1586446638_f739379576_PlaylistManager() {
		super("Podcast_1586446638_f739379576_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper sends through this manager, and onCreate runs before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel current Intent execution
		
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING the store is not marked cancelled, so a write under way
			// runs on; the expander is cancelled whatever the status.
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Transition STATUS: LOADING -> STALE | NOT_FOUND | ERROR_LOADING | FRESH
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Holds milliseconds despite its name; defaults to one day (86400000) when the
				// extra is missing, while createLoadIntent always sets 0.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeSecs);

					/* *** Cancellation *** */
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { // Cancelled loading
						// Cancellation wins over any result: even a playlist already read and
						// passed to AudioService is not broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					/* *** PLAYLIST_NOT_LOADED *** */
					if (playlist == null) {
						// Reached when loadPlaylist returned null; the reason is the status it
						// left behind, sent in EXTRA_STATUS.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}

					/* *** PLAYLIST_LOADED *** */
					if (playlist != null) {
						broadcastLoaded(filename, playlist);
					}
				} else { // ERROR_LOADING: missing filename
					// A missing or empty filename is reported at once without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND_STREAM.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist published by the last LOAD or EXPAND; with
				// none there is nothing to expand.
				final Playlist originalPlaylist = currentPlaylist;
				
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String id = originalPlaylist.id;
				// Each extra names a string-array resource; the default 0 names none, and
				// getStringArray throws Resources.NotFoundException for it, so all four must be
				// supplied.
				final int filesId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename   = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;

				Playlist expandedPlaylist = null;
				// Checked before the expander is built, so a cancel that arrived while earlier
				// intents ran skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						
						if (expander != null) {
							String[] files        = res.getStringArray(filesId);
							String[] titles       = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes   = res.getStringArray(trackTypesId);
							
							// The expander copies the original's timestamp, description, author
							// and image so the expanded playlist keeps them.
							expander.timestamp = originalPlaylist.timestamp;
							expander.description = originalPlaylist.description;
							expander.author = originalPlaylist.author;
							expander.imageUrl = originalPlaylist.imageUrl;
							// expand consumes the four resource arrays and build produces the new
							// playlist; a cancel from the main thread during this call is caught
							// by the isCancelled check below.
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				/* *** Cancellation *** */
				if (expander != null && expander.isCancelled()) { // Cancelled expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				/* *** PLAYLIST_EXPANDED *** */
				if (expandedPlaylist != null) {
					// AudioService and receivers get the expanded playlist before the optional
					// save, which then moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastExpanded(expandedPlaylist);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else { // ERROR_EXPANDING
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) { // use currentPlaylist which is updated by LOAD and EXPAND
				// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist originalPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(originalPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the store and
		// expander of the intent the worker is handling now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED; // cancel
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy; the CANCEL
			// intent is still passed to super below, and onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
