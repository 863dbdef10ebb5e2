/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves it. Each
 * action sets a PlaylistStatus that is kept both in a field and in private shared preferences, so
 * other components can query it through the static read helpers without binding to the service.
 * Results go out as local broadcasts whose actions start with PREFIX and carry a filename, a
 * playlist ID or a status name. The loaded or expanded playlist is held in a static field shared
 * across the process. Cancel intents are caught in onStartCommand on the main thread so they can
 * flag the worker while it is busy.
 */
package teldedor.burmeseradio;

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

public class Podcast_1586444782_7dde8c89c3_PlaylistManager extends IntentService {
	/**
	 * The trailing dot matters: the shared-preferences file name is PREFIX with that last
	 * character cut off, and every action and broadcast constant is appended to PREFIX.
	 */
	private static final String PREFIX = "teldedor.burmeseradio.Podcast_1586444782_7dde8c89c3.PlaylistManager.";

	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Package-visible, unlike the save, expand and cancel actions, which only this class can name.
	 */
	static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = "teldedor.burmeseradio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_IN_MILLISECS = "teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "teldedor.burmeseradio.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Instance copy of the stored status; broadcastError reads this field, so setStatus has to run
	 * before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static, so it outlives each service instance; an IntentService stops itself once its queue
	 * is empty, and later intents get a fresh instance that still sees this playlist.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds whichever store the last load or save created, so that cancel and onDestroy can mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistStore fileLoader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast_1586444782_7dde8c89c3_PlaylistManager() {
		super("Podcast_1586444782_7dde8c89c3_PlaylistManager");
	}

	/**
	 * Creates an intent to load the playlist with the specified filename
	 * @param context context to use in creating the intent
	 * @param filename filename of the playlist to load
	 * @return the intent that when passed to Context.startService() will load the specified playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 makes loadPlaylist skip the staleness check (maxAge <= 0 is true), so a
		// file of any age is read.
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast_1586444782_7dde8c89c3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, (long)0);
		return intent;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it answers correctly even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file as saveStatus uses; valueOf throws IllegalArgumentException if the stored
		// string names no PlaylistStatus constant.
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the currently loaded playlist
	 * @return the currently loaded playlist, or null if none is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked cancelled
		// on destroy.
		if (this.status != PlaylistStatus.SAVING && this.fileLoader != null) {
			if(this.fileLoader.isPending() || this.fileLoader.isRunning()) {
				this.fileLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent; the cancel intent itself is still passed on
		// to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				this.cancelled = true;
				if (this.fileLoader != null) {
					this.fileLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A set service flag or a cancelled store or expander discards the result as
					// CANCELLED_LOADING, even when a playlist was read and AudioService was
					// already told inside loadPlaylist.
					if (!this.cancelled &&
						(this.fileLoader == null || !this.fileLoader.isCancelled()) &&
						(this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							// broadcast the loaded playlist's filename and ID
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// broadcast the failure status and filename
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist() left behind: NOT_FOUND, STALE or
							// ERROR_LOADING, also when open() failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Didn't get a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename extra is sent as given, which here is null or empty.
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a local copy so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					// All four resource IDs must be supplied; with the default 0, getStringArray
					// finds no resource and throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, and savePlaylist then rejects it as
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips building altogether.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is seeded with the loaded playlist's ID and title, and
							// the lines below copy description, link, author and image so the
							// expanded playlist keeps them.
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								
								this.expander.description = loadedPlaylist.description;
								this.expander.link = loadedPlaylist.link;
								this.expander.author = loadedPlaylist.author;
								this.expander.imageUrl = loadedPlaylist.imageUrl;
							
								expandedPlaylist = this.expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					
					// Cancellation is checked again after building, because a cancel can arrive
					// while addTracks runs.
					if (!this.cancelled && (this.expander == null || !this.expander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, even though
							// currentPlaylist is only replaced further down.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// broadcast the expanded playlist's ID
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
							
							// The save runs in the same worker call, so the stored status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is at this moment; a null playlist is
				// reported as ERROR_SAVING.
				savePlaylist(Podcast_1586444782_7dde8c89c3_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only in the FRESH case; otherwise it returns null with status NOT_FOUND,
	 * STALE or ERROR_LOADING, or still LOADING when the store was cancelled without failing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.fileLoader = new Playlist.PlaylistStore();
		if (this.fileLoader != null) {
			try {
				// The time is taken before open(), so time spent opening does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				this.fileLoader.open(this, filename);
				if (!this.fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// For example, with a one-day maxAge of 86,400,000 ms and a file stamped two
					// hours ago, age is 7,200,000 and the file is read; a timestamp in the future
					// gives a negative age and STALE.
					final long age = now - this.fileLoader.timestamp;
					// a playlist that is too old (or has an invalid age) is stale and not read
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The new store wrapping the playlist replaces fileLoader, so a later cancel targets this
	 * save; onDestroy, however, leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistStore(playlist);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Field first, then preferences, both before the caller broadcasts, so a receiver calling
	 * readStatus sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * Broadcasts an intent that the specified playlist has been saved.  Receiving broadcast receivers
	 * will be passed the following parameters as extras:
	 * EXTRA_FILENAME: the name of the playlist that was saved
	 *
	 * @param filename name of the playlist that was saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts an intent that an error has occurred.  Receiving broadcast receivers
	 * will be passed the following parameters as extras:
	 * EXTRA_FILENAME: name of the file being loaded/saved, if applicable
	 * EXTRA_PLAYLIST_ID: ID of the playlist being expanded/saved, if applicable
	 * EXTRA_STATUS: status of the error
	 *
	 * @param filename the name of the file being loaded from/saved to, if applicable
	 * @param playlistId the ID of the playlist being expanded/saved, if applicable
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// The status extra comes from the field, so it reflects the most recent setStatus call.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus state) {
		// commit() writes synchronously, blocking the worker until the status is on disk.
		final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, state.name());
				edit.commit();
			}
		}
	}
}
