/*
 * Loads a podcast playlist from a file cache in the background, rebuilds it with tracks taken from
 * string-array resources, and writes it back, announcing each result by broadcast. LOAD, EXPAND
 * and SAVE intents run one by one in onHandleIntent on the IntentService worker thread, while a
 * CANCEL is acted on straight away in onStartCommand on the main thread. A process-wide static
 * playlist links the steps: a load or expand sets it, and expand and save read it. Each status is
 * kept both in a field and in SharedPreferences, which the static query helpers read.
 */
package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast15827_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding only the saved status; the podcast number in its name keeps
     * this manager's status apart from the others.
     */
    private static final String PREFS_NAME = "teldedor.burmeseradio.Podcast15827.PlaylistManager";
    private static final String PREFS_SAVED_STATUS = "STATUS";

    /**
     * Accepted intent actions; the podcast number in each string keeps them from matching a
     * differently numbered manager.
     */
    private static final String ACTION_LOAD_PLAYLIST = "teldedor.burmeseradio.Podcast15827.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "teldedor.burmeseradio.Podcast15827.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "teldedor.burmeseradio.Podcast15827.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST = "teldedor.burmeseradio.Podcast15827.PlaylistManager.action.CANCEL";

    /**
     * Extra keys have no podcast number, so the same key names appear in every manager's
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "teldedor.burmeseradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "teldedor.burmeseradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT under one of these names; receivers filter on
     * them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION_NAME = "teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION_NAME = "teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION_NAME = "teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION_NAME = "teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION_NAME = "teldedor.burmeseradio.Podcast15827.PlaylistManager.broadcast.ERROR";

    /**
     * Cache of the current load or save; it is replaced per call and read by main-thread
     * callbacks, which is why it is volatile.
     */
    private volatile PlaylistCache store;
    /**
     * Latest expand's builder, reachable from onStartCommand and onDestroy so they can cancel it
     * mid-build.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Only onStartCommand sets this, on a CANCEL; the load and expand branches test it.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; error and not-loaded broadcasts copy it into their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //hold the current playlist in a static property, available to the whole process
    private static volatile Playlist currentPlaylist;

    public Podcast15827_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Podcast15827_PlaylistManager.class.getSimpleName());
    }


    /***** Static calls *****/

    /*
     * Retrieve the current playlist globally held in a static property of this class
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds in this process or setCurrentPlaylist assigns one.
        return Podcast15827_PlaylistManager.currentPlaylist;
    }

    /*
     * Read the saved status of the Playlist Manager
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when nothing has been committed yet; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_SAVED_STATUS)) {
            String statusStr = prefs.getString(PREFS_SAVED_STATUS, PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(statusStr);
        }
        return returnValue;
    }

    /*
     * Set the current playlist static property to a given playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Later EXPAND and SAVE intents read the playlist set here.
        Podcast15827_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the committed preference rather than the instance field, so they work from
     * any component and even when no instance of the service exists.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus statusToCheck = readStatus(cw);
        return (statusToCheck == PlaylistStatus.LOADING || statusToCheck == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        // True only while SAVING or EXPANDING; a finished save (SAVED or ERROR_SAVING) reads as
        // false.
        PlaylistStatus statusToCheck = readStatus(cw);
        return (statusToCheck == PlaylistStatus.SAVING || statusToCheck == PlaylistStatus.EXPANDING);
    }


    /***** Private methods *****/

    /*
     * Attempt to load a playlist from a filecache
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The new cache is published to the field before load starts, so a CANCEL during the read
        // can set its state.
        this.store = new PlaylistCache();
        //attempt to read the cache, if it's fresh enough return it
        if (this.store != null) {
            Playlist playlist = null;
            try {
                // Captured before the read, so a slow load does not make the cache look older.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // If the cache reports cancelled, the status stays LOADING for the caller to report;
                // if it reports failed, the status becomes ERROR_LOADING. Null is returned in both.
                if (!(this.store.isCancelled() || this.store.isFailed())) {
                    // For example, a maxAge of 86,400,000 ms and a cache stamped 7,200,000 ms
                    // before now give age 7,200,000, which is in range, so the cache is parsed and
                    // the status becomes FRESH.
                    long age = now - this.store.timestamp;

                    // A maxAge of 0 or less skips the age test; a timestamp later than now
                    // (negative age) also counts as STALE, and then no playlist is built, so null
                    // is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch sits before the IOException one, as Java requires for a subclass, so
                // a missing file reports NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /*
     * Save the given playlist to a filecache and broadcast the result
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails up front with ERROR_SAVING; the
        // error includes the filename only if it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is in place before the new cache is assigned, so onDestroy sees the status
            // and leaves the save alone.
            setStatus(PlaylistStatus.SAVING);
            this.store = new PlaylistCache(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, filename);
                    // SAVED and the saved broadcast follow only a save that returned without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION_NAME);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /* *
     * Record the passed in status in shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // Updating the field first lets the next broadcast use it; commit is synchronous, so the
        // preference is on disk before readStatus can be called elsewhere.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SAVED_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /*
     * Publish an error broadcast indicating to receivers that this runtime event failed
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reflects the most recent setStatus call, so every caller sets the failure status just
        // before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    /***** Lifecycle methods *****/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //cancel the loader unless it is saving
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = TaskState.CANCELLED;
        }
        //cancel the expander if it is still working
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        //finally, do super onDestroy
        super.onDestroy();
    }

    /*
     * This is the entry point for this service running in the background
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here on the worker thread, one after another in order, so each action
        // sees the static playlist left by the one before.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Committed first, so pollers report a load in progress even before the filename
                // is validated.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the caller supplies no maximum age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist cachedPlaylist = this.loadPlaylist(filename, maxAge);
                    // Any cancel signal replaces whatever status loadPlaylist left with
                    // CANCELLED_LOADING, including a builder already cancelled by an earlier
                    // expand in this instance.
                    if (this.cancelled || (this.store != null && this.store.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (cachedPlaylist == null) {
                        // The status tells receivers why nothing loaded: NOT_FOUND, STALE,
                        // or ERROR_LOADING, including when the cache reported a failure.
                        Intent loaderIntent = new Intent();
                        loaderIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION_NAME);
                        loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loaderIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loaderIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loaderIntent);
                    } else {
                        if (cachedPlaylist != null) {
                            Intent loaderIntent = new Intent();
                            loaderIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION_NAME);
                            loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get the playlist itself through getCurrentPlaylist; the
                            // broadcast carries only the filename, and the status stays FRESH.
                            this.currentPlaylist = cachedPlaylist;
                            loaderIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaderIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // This local snapshot keeps the build on one playlist even if the static field is
                // replaced meanwhile.
                Playlist currentPlaylist = this.currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.getId();
                    // Resource ids default to 0 and are expected to name string arrays, read here
                    // and handed to addTracks as a set.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag to be true and the filename to be non-empty; a null
                    // filename still passes, and savePlaylist then fails it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before the build stops here, before any builder exists.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            //rebuild the playlist with the tracks listed in the resource arrays
                            this.expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getTitle());
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandedPlaylist = this.expander
                                        .setDescription(currentPlaylist.getDescription())
                                        .setImage(currentPlaylist.getImage())
                                        .setAuthor(currentPlaylist.getAuthor())
                                        .setLanguage(currentPlaylist.getLanguage())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder takes priority over a non-null result, so the outcome is
                    // CANCELLED_EXPANDING either way.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is written before the broadcast, so a receiver that polls
                        // status on receipt already sees it.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent  expanderIntent = new Intent();
                            expanderIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION_NAME);
                            expanderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A later SAVE picks up this expanded playlist from the static field.
                            this.currentPlaylist = expandedPlaylist;
                            expanderIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expanderIntent);
                        }

                        //if requested, go ahead and save the Playlist too
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast and sends its own saved or error
                            // broadcast, changing the status again.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist the expand fails at once, and the error names
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set here as well, so when savePlaylist rejects its inputs the status moves from
                // SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Podcast15827_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * Handle cancel requests immediately instead of queueing them behind running work
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents from this main-thread callback, so a CANCEL is handled here
        // instead of waiting behind running work.
        if (intent != null) {
            if (ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST.equals(intent.getAction())) {
                this.cancelled = true;
                // This marks the cache CANCELLED whatever the status, so, unlike in onDestroy, a
                // cache being saved is marked as well.
                if (this.store != null) {
                    this.store.state = TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it
        // when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
