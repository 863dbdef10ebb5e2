/*
 * Runs queued intents one at a time on the IntentService worker thread. LOAD reads a playlist file
 * through a PlaylistFile, checks its age and publishes it in the static currentPlaylist. EXPAND
 * builds a new playlist from currentPlaylist and four string-array resources through a
 * PlaylistExpander, then publishes it and can save it. SAVE writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, which the static query
 * helpers read. A CANCEL intent acts in onStartCommand on the main thread, and onHandleIntent
 * checks for it after the work.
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

import teldedor.burmeseradio.Playlist.PlaylistExpander;
import teldedor.burmeseradio.Playlist.PlaylistFile;
import teldedor.burmeseradio.Playlist.PlaylistFile.StoreState;

/**
 * PlaylistManager is an {@link IntentService} subclass that handles the
 * actions: "teldedor.burmeseradio.Podcast_1586446310_038d1fcdf4.PlaylistManager.action.LOAD" ,
 *      "teldedor.burmeseradio.Podcast_1586446310_038d1fcdf4.PlaylistManager.action.SAVE" ,
 *      "teldedor.burmeseradio.Podcast_1586446310_038d1fcdf4.PlaylistManager.action.EXPAND" , and
 *      "teldedor.burmeseradio.Podcast_1586446310_038d1fcdf4.PlaylistManager.action.CANCEL"
 * with their extra parameters, and reports the results as local broadcasts.
 */
public class Podcast_1586446310_038d1fcdf4_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot, so action and broadcast names are the prefix plus a suffix.
	 */
	private static final String ACTION_PREFIX = "teldedor.burmeseradio.Podcast_1586446310_038d1fcdf4.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "teldedor.burmeseradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "teldedor.burmeseradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The prefix without its trailing dot, which relies on the prefix being non-empty.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000, computed in int, which it fits, then widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;	// 1 day = 1000ms x 60s x 60m x 24h

	// Set when a cancel request arrives, to abort long running operations.
	private volatile boolean cancelled;

	// Local broadcast manager for the status broadcasts.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so the playlist survives between service instances in one process. LOAD and EXPAND
	 * replace it, and SAVE, EXPAND and getCurrentPlaylist read it.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age. Without the extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context theContext, String theFilename) {
		Intent theIntent = new Intent(ACTION_LOAD, null, theContext, Podcast_1586446310_038d1fcdf4_PlaylistManager.class);
		theIntent.putExtra(EXTRA_FILENAME, theFilename);
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}

	public Podcast_1586446310_038d1fcdf4_PlaylistManager() {
		super(Podcast_1586446310_038d1fcdf4_PlaylistManager.class.getSimpleName());
	}

	static PlaylistStatus getStatus(ContextWrapper theContextWrapper) {
		PlaylistStatus theResult = PlaylistStatus.UNKNOWN;
		{
			SharedPreferences thePrefs = theContextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			if ((thePrefs != null) && (thePrefs.contains(SHARED_PREFS_KEY_STATUS))) {
				// Only setStatus writes this key, using name(), so valueOf gets a constant name. A
				// missing prefs object or key yields UNKNOWN.
				theResult = PlaylistStatus.valueOf(thePrefs.getString(SHARED_PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theResult;
	}

	static boolean isLoadingOrExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus theStatus = getStatus(theContextWrapper);
		// These helpers read the persisted status, so they reflect the last setStatus call even
		// from another component or a later instance.
		return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus theStatus = getStatus(theContextWrapper);
		return ((theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper theContextWrapper) {
		PlaylistStatus theStatus = getStatus(theContextWrapper);
		return (theStatus == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {return ACTION_PREFIX;}

	@Override
	public void onCreate() {
		// Every broadcast uses this manager, and onCreate runs before any intent is handled.
		super.onCreate();

		// Get a local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loader cancellation is skipped while SAVING so a save in progress is not stopped. The
	 * expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		// In case we are actually trying to save the playlist.
		if (status != PlaylistStatus.SAVING) {
			// We are definitely not saving but;
			if (playlistLoader != null) {
				// The loader may still be busy, so we ask it to stop.
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// Cancellation is signalled to the PlaylistFile by writing its state field
					// directly.
					playlistLoader.state = StoreState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Get the intent if we have one to work with.
		if (intent != null) {
			// Get the action/command to execute.
			final String action = intent.getAction();
			// Should instead dispatch to a method which we add to this class...
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so queries during the load
				// see it.
				setStatus(PlaylistStatus.LOADING);
				// Get the parameters that we are expecting.
				final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long theMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename gives ERROR_LOADING. With a null name, the error
				// broadcast carries no filename extra.
				if ((theFilename == null) || "".equals(theFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(theFilename, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. The next
					// check sends any cancellation, by flag, loader or expander, to
					// CANCELLED_LOADING.
					Playlist theResult = loadPlaylist(theFilename, theMaxAgeMillisecs);
					// If we have not been cancelled?
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (theResult != null) {
							if (theResult != null) {
								Intent theBroadcast = new Intent();
								theBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is replaced only by a non-null, uncancelled load
								// result.
								currentPlaylist = theResult;
								theBroadcast.putExtra(EXTRA_FILENAME, theFilename);
								theBroadcast.putExtra(EXTRA_PLAYLIST_ID, theResult.id);

								localBroadcastManager.sendBroadcast(theBroadcast);
							}
						} else {
							Intent theBroadcast = new Intent();
							theBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left. For example, STALE for
							// a file older than the max age, NOT_FOUND for a missing file, or
							// LOADING if the loader was cancelled.
							theBroadcast.putExtra(EXTRA_STATUS, status.name());
							theBroadcast.putExtra(EXTRA_FILENAME, theFilename);
							localBroadcastManager.sendBroadcast(theBroadcast);
						}
					} else {
						// By this point loadPlaylist may already have set FRESH and called
						// AudioService.onPlaylistLoaded. Only the status and broadcast change
						// here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(theFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the parameters that we are expecting.
				final Playlist theOriginalPlaylist = currentPlaylist;
				Playlist theResult = null;
				String playlistId = null;
				if (theOriginalPlaylist != null) {
					playlistId = theOriginalPlaylist.id;
					// Each resource id defaults to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int theFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int theTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int theDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int theTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. With the flag set, savePlaylist then
					// rejects it, ending in ERROR_SAVING and an error broadcast.
					final boolean saveAfterExpanding = (!"".equals(theFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion starts returns here without touching
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theOriginalPlaylist.id);
						return;
					} else if (theOriginalPlaylist != null) {
						Resources theResources = getResources();
						if (theResources != null) {
							// The expander gets the id and name, and the metadata fields are
							// copied onto it before expand() runs.
							playlistExpander = new PlaylistExpander(theOriginalPlaylist.id,
									theOriginalPlaylist.name);
							if (playlistExpander != null) {
								String[] theRawFiles = theResources.getStringArray(theFilesResId);
								String[] theTitles = theResources.getStringArray(theTitlesResId);
								String[] theDescriptions = theResources.getStringArray(theDescriptionsResId);
								String[] theTrackTypes = theResources.getStringArray(theTrackTypesResId);
								playlistExpander.title = theOriginalPlaylist.title;
								playlistExpander.author = theOriginalPlaylist.author;
								playlistExpander.description = theOriginalPlaylist.description;
								playlistExpander.image = theOriginalPlaylist.image;
								theResult = playlistExpander.expand(theRawFiles, theTitles, theDescriptions, theTrackTypes)
										.toPlaylist();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (theResult != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(theResult);

						if (theResult != null) {
							Intent theBroadcast = new Intent();
							theBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = theResult;
							theBroadcast.putExtra(EXTRA_PLAYLIST_ID, theResult.id);

							localBroadcastManager.sendBroadcast(theBroadcast);
						}

						// Saving follows the broadcast, moving the status from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(theResult, theFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, for instance before any successful LOAD,
					// playlistId is still null, so the broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds, whether last loaded, expanded or set
				// through setCurrentPlaylist. savePlaylist sets SAVING again itself.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The action is actually a response to the onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while the worker may
		// still be busy with an earlier one. That lets a cancel take effect immediately instead of
		// waiting its turn.
		int result;
		// If our intent indicates that we have been cancelled, do it as we don't
		// know how far along the onHandleIntent() has got and we need a means to stop
		// along the way and be ended without having to wait for it to complete...
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancellation flag.
				cancelled = true;
				// Attempt to stop the loading and expanding immediately.
				if (playlistLoader != null) {
					// Stops an ongoing load. The same loader field also holds a saving
					// PlaylistFile during a save.
					playlistLoader.state = StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Try to stop ourselves.
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and then reaches the empty CANCEL
		// branch. The cancelled flag is never reset, so later EXPAND intents on this instance take
		// the cancelled path.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	/**
	 * Loads the playlist stored under the passed filename.
	 *
	 * @param originalFilename the filename to load.
	 * @param maxAgeMillisecs
	 *            the oldest age of a loaded playlist that is still used; zero
	 *            or less accepts any age.
	 * @return the loaded playlist, or null if it was not loaded, was cancelled
	 *         or is stale.
	 */
	private Playlist loadPlaylist(String originalFilename, long maxAgeMillisecs) {
		// The time is taken before load(), so age is measured from the start of the load. Example:
		// with a max age of 86,400,000 and lastLoadedMillis two hours earlier, the difference is
		// 7,200,000, which gives FRESH. A negative difference, from a lastLoadedMillis later than
		// the start time, gives STALE.
		Playlist result;

		result = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				final long nowInMillis = System.currentTimeMillis();
				playlistLoader.load(this,
						originalFilename);
				// Only use the result if the loader was not cancelled or aborted.
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.isAborted()) {
					long millisecsBetweenDownloads = nowInMillis
							- playlistLoader.lastLoadedMillis;
					// Now, let's check if the file was loaded not now but
					// still sufficiently "freshly" to be used.
					if ((maxAgeMillisecs <= 0)
							|| ((millisecsBetweenDownloads >= 0) && (millisecsBetweenDownloads <= maxAgeMillisecs))) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService
								.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isAborted()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy sees a SAVING status and leaves this
			// PlaylistFile alone.
			playlistLoader = new PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences thePrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (thePrefs != null) {
			SharedPreferences.Editor theEditor = thePrefs.edit();
			if (theEditor != null) {
				theEditor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the following broadcast is sent.
				theEditor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the preference in step. broadcastError reads the field, so setStatus
	 * must come before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent theBroadcast = new Intent();
		theBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		theBroadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(theBroadcast);
	}

	/**
	 * The filename and playlist id extras are added only when non-null. The status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent theBroadcast = new Intent();
		theBroadcast.setAction(BROADCAST_ACTION_ERROR);
		theBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		theBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			theBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			theBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(theBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		// Lets other code replace the playlist that later SAVE and EXPAND intents use.
		currentPlaylist = newCurrentPlaylist;
	}
}
