package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving {@link Playlist} objects to/from persistent storage,
 * and for expanding a playlist with the details of each of its tracks.
 */
public class Podcast9926_PlaylistManager extends IntentService {

    // The current playlist, which has either been loaded from persistent storage or expanded.
    private static volatile Playlist currentPlaylist;
    // The task that loads or saves the playlist file.
    private volatile PlaylistCache playlistFile;
    // The task that expands a playlist.
    private volatile PlaylistBuilder playlistExpander;
    // A flag to tell whether we have been cancelled or not.
    private volatile boolean cancelled;
    // The current status of the PlaylistManager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast9926_PlaylistManager() {
        super("Podcast9926_PlaylistManager");
    }

    /**
     * Shared by all instances. Null until a load or expand succeeds or setCurrentPlaylist is
     * called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This method loads a {@link Playlist} from a playlist file in persistent storage.
     *
     * @param playlistCacheFilename The name of the playlist file in persistent storage.
     * @param maxAgeMilliSecs A long representing the maximum number of milli-seconds before a playlist that is older
     *                 is considered to be "stale".
     * @return The playlist that was loaded from the file, or null if the file does not exist, could not
     * be loaded, or is marked as stale.
     */
    private Playlist loadPlaylist(String playlistCacheFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new PlaylistCache();

        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, playlistCacheFilename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // a cancelled load is reported by the caller; a failed load is an error
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistFile.timestamp;
                    // A maxAge of 0 or less turns the staleness check off. A timestamp in the
                    // future (negative age) counts as stale. Example: with maxAge 86400000 and a
                    // file written 25 hours ago, age is 90000000, so the result is STALE and null
                    // is returned.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // the playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist was loaded and it's still fresh
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as an error. This catch must
                // stay before IOException, because FileNotFoundException is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Non-null only when the file loaded and was fresh.
        return playlist;
    }

    /**
     * Read the current {@link PlaylistStatus} from shared preferences.
     *
     * @param context The {@link ContextWrapper} that is requesting the current status.
     * @return A {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key as setStatus; both must change together.
        SharedPreferences prefs = context.getSharedPreferences("teldedor.burmeseradio.Podcast9926.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text must match a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This method saves a {@link Playlist} to persistent storage.
     *
     * @param playlist The playlist to be saved to persistent storage.
     * @param playlistCacheFilename The name of the playlist file in persistent storage.
     */
    private void savePlaylist(Playlist playlist, String playlistCacheFilename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && playlistCacheFilename != null && !"".equals(playlistCacheFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistCache(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, playlistCacheFilename);
                // Set before the broadcast, so receivers reading the status see SAVED.
                setStatus(PlaylistStatus.SAVED);

                // broadcast the fact that we saved the playlist
                Intent i = new Intent();
                i.setAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", playlistCacheFilename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistCacheFilename, null);
    }

    /**
     * The status is kept in the field and in shared preferences so other components can read it
     * with readStatus. commit() writes synchronously, so the new value is visible as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("teldedor.burmeseradio.Podcast9926.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this to
     * report the right cause. Null filename or plid leaves that extra out.
     */
    private void broadcastError(String filename, String plid) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (plid != null) {
            i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID", plid);
        }
        sendBroadcast(i);
    }

    /**
     * Convenience method to determine if the PlaylistManager is expanding a
     * playlist.
     * @param context The context of the caller.
     * @return true if the PlaylistManager is expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, which keeps the last value written even if the process died
        // mid-task.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to determine if the PlaylistManager is either loading a
     * playlist from persistent storage or is expanding a playlist.
     * @param context The context of the caller.
     * @return true If the status of the PlaylistManager is either loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method to determine if the PlaylistManager is either saving a
     * playlist to persistent storage or is expanding a playlist.
     * @param context The context of the caller.
     * @return true If the status of the PlaylistManager is either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.LOAD".equals(action)) {
                // loading a playlist from persistent storage
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                // A value of 0 or less disables the staleness check in loadPlaylist.
                final long plMillis = intent.getLongExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                          86400000L);	// default is one day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The checks below run in a fixed order. Cancellation wins over a loaded
                    // playlist, so a playlist loaded after a cancel is dropped and currentPlaylist
                    // keeps its old value.
                    Playlist playlist = loadPlaylist(filename, plMillis);

                    // if we were cancelled while we were loading the playlist, or if the playlist
                    // wasn't loaded, then broadcast that fact
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast the fact that we loaded the playlist
                            Intent i = new Intent();
                            i.setAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on a successful load, and before the broadcast is
                            // sent.
                            currentPlaylist = playlist;
                            i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
            } else if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.EXPAND".equals(action)) {
                // populate an existing playlist with the tracks from the resource arrays
                setStatus(PlaylistStatus.EXPANDING);

                Resources res;
                String plid = null;
                Playlist playlist = null;
                // EXPAND works only on currentPlaylist. With none present, it ends as
                // ERROR_EXPANDING with no playlist id.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    plid = existingPlaylist.getId();
                    // All four ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws NotFoundException for it.
                    final int filesId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it and the
                    // status ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.getId());
                        return;
                    } else if (existingPlaylist != null && (res = getResources()) != null) {
                        // Id, title, description, url, created and image are copied from the
                        // existing playlist; the tracks come only from the resource arrays.
                        playlistExpander = new PlaylistBuilder(existingPlaylist.getId(), existingPlaylist.getTitle());
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(trackTypesId);

                            playlist = playlistExpander.setDescription(existingPlaylist.getDescription()).setUrl(existingPlaylist.getUrl())
                                    .setCreated(existingPlaylist.getCreated()).setImage(existingPlaylist.getImage()).
                                            addTracks(files, titles, descriptions, types).build();
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation during building is checked before the result, so a built
                    // playlist is discarded if a cancel arrived meanwhile.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // broadcast the fact that we expanded the playlist
                            Intent i = new Intent();
                            i.setAction("teldedor.burmeseradio.Podcast9926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra("teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(i);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // playlist could not be constructed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    // playlist could not be constructed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.SAVE".equals(action)) {
                // A SAVE with no current playlist or no filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.CANCEL".equals(action)) {
                // ignore, it's handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier request. This is why the fields read by both
     * threads are volatile. Once set, cancelled stays true for the life of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("teldedor.burmeseradio.Podcast9926.PlaylistManager.action.CANCEL".equals(action)) {
                // signal to the playlist file and expander to cancel
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
