/*
 * Runs playlist loading, expanding and saving as queued background requests selected by action
 * strings, and reports each outcome as a broadcast. onHandleIntent sends LOAD and SAVE through
 * loadPlaylist and savePlaylist, which work through a PlaylistCache. EXPAND merges string-array
 * resources into the current playlist with a PlaylistBuilder. One static playlist is shared by all
 * callers and is replaced after each successful load or expansion. Every status change is kept in
 * a field and also written to private SharedPreferences, so the static query methods can read it
 * from any context. onStartCommand acts on a CANCEL request before that request enters the queue.
 */
package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15828_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and callers. A successful LOAD or EXPAND writes it, and
     * EXPAND and SAVE read it as their input.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Only a CANCEL in onStartCommand sets this, and nothing clears it, so any later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the expansion in progress. onStartCommand and onDestroy cancel it from the main
     * thread while the worker thread may still be building.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Cache used by the latest load or save. Each call to loadPlaylist or savePlaylist replaces
     * it, and onStartCommand and onDestroy can set its state to CANCELLED.
     */
    private volatile PlaylistCache storage;
    /**
     * Latest status of this instance. broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before they do. Other contexts see it only through SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus of any instance,
     * including one already destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * As in isLoading, EXPANDING counts as busy, and SAVING is the only other status that does.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and STATUS key that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("teldedor.burmeseradio.Podcast15828.PlaylistManager", MODE_PRIVATE);
        // Returns UNKNOWN when nothing is stored yet. A stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        return (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    public Podcast15828_PlaylistManager() {
        super("Podcast15828_PlaylistManager");
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. A null
     * intent or null action does nothing, and unknown actions are ignored.
     */
    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        String action;
        Resources res;
        if (intent != null && (action = intent.getAction()) != null) {
            if ("teldedor.burmeseradio.Podcast15828.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // A missing or empty filename fails at once with ERROR_LOADING, before any cache
                // is created.
                String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours. loadPlaylist treats zero or less as
                // no limit.
                long maxAge = intent.getLongExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This check comes after loadPlaylist returns because a CANCEL can arrive from the
                // main thread during the load. Cancellation takes precedence even when a playlist
                // was loaded.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The STATUS extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("teldedor.burmeseradio.Podcast15828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                } else if (playlist != null) {
                    Intent broadcast2 = new Intent();
                    broadcast2.setAction("teldedor.burmeseradio.Podcast15828.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast2.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcast2.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast2);
                    return;
                } else {
                    return;
                }
            } else if ("teldedor.burmeseradio.Podcast15828.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand already acted on this cancel when it arrived, so nothing is left
                // to do here.
                return;
            } else {
                if ("teldedor.burmeseradio.Podcast15828.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Snapshot of the shared playlist. With none loaded, EXPAND falls through to
                    // ERROR_EXPANDING with no playlist id.
                    Playlist curPl = currentPlaylist;
                    Playlist expanded = null;
                    if (curPl != null) {
                        String playlistId = curPl.getId();
                        // A missing id stays 0, and Resources.getStringArray rejects 0 with
                        // Resources.NotFoundException, so all four array ids must be supplied.
                        int filesResId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descsResId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        boolean afterExpansion = false;
                        String saveFilename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                        // With SAVE_AFTER_EXPANDING set, a null filename still passes this test,
                        // and savePlaylist then reports ERROR_SAVING. An empty filename turns
                        // saving off.
                        if (!"".equals(saveFilename) && intent.getBooleanExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            afterExpansion = true;
                        }
                        // This tests only a cancel that arrived before building starts. A cancel
                        // during building is caught below through expander.isCancelled.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, curPl.getId());
                            return;
                        } else if (curPl != null && (res = getResources()) != null) {
                            this.expander = new PlaylistBuilder(curPl.getId(), curPl.getTitle());
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The builder starts from the current tracks, repeat mode, index
                                // and shuffle mode, then appends the resource entries. A null
                                // result is reported as ERROR_EXPANDING.
                                expanded = this.expander.setTracks(curPl.getTracks()).setRepeatMode(curPl.getRepeatMode()).setCurrentIndex(curPl.getCurrentIndex()).setShuffleMode(curPl.getShuffleMode()).addTracks(files, titles, descs, types).build();
                            }
                        }
                        // A cancelled builder takes precedence over a built playlist, so the
                        // shared playlist stays unchanged.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        } else if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent broadcast3 = new Intent();
                                broadcast3.setAction("teldedor.burmeseradio.Podcast15828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast3.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expanded;
                                broadcast3.putExtra("teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                                sendBroadcast(broadcast3);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            if (afterExpansion) {
                                savePlaylist(expanded, saveFilename);
                                return;
                            }
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if ("teldedor.burmeseradio.Podcast15828.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whichever playlist is shared when this intent is handled. A null
                    // playlist or a missing filename gives ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME"));
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. The cancel intent is
     * still passed to super, so it also reaches onHandleIntent, which just returns.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here right away instead of waiting in the intent queue
        if (!(intent == null || !"teldedor.burmeseradio.Podcast15828.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.storage != null) {
                // Marks the running load or save as cancelled by setting its state directly. The
                // LOAD branch and loadPlaylist check that state afterwards.
                this.storage.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save in progress, shown by status SAVING, is left alone. Pending or running loads and
     * expansions are cancelled.
     */
    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the cached playlist only when it loads, is neither cancelled nor failed, and is
     * within maxAge. Every other path returns null and leaves the reason in status. Example: with
     * the 86400000 ms default, a timestamp 1000 ms before ts gives age 1000 and FRESH, while one
     * 90000000 ms old gives STALE. A timestamp later than ts gives a negative age, which is STALE
     * unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Taken before loading, so the age is measured from when the request started.
        long ts = System.currentTimeMillis();
        Playlist loadedPlaylist = null;
        this.storage = new PlaylistCache();
        if (this.storage != null) {
            try {
                this.storage.load(this, filename);
                // A cancelled load returns null and keeps the current status; a failed one is an
                // error.
                if (!(this.storage.isCancelled() || this.storage.isFailed())) {
                    long age = ts - this.storage.timestamp;
                    // A non-positive max age disables the staleness check
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = this.storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes through a new PlaylistCache and broadcasts PLAYLIST_SAVED with the filename. Bad
     * input or an IOException instead gives ERROR with ERROR_SAVING. Replacing storage means a
     * cancel from onStartCommand marks this save's cache.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.storage = new PlaylistCache(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("teldedor.burmeseradio.Podcast15828.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the name under STATUS. commit writes synchronously, so
     * getStatus in any context sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("teldedor.burmeseradio.Podcast15828.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status name. Filename and playlist id are added only when
     * non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent fail = new Intent();
        fail.setAction("teldedor.burmeseradio.Podcast15828.PlaylistManager.broadcast.ERROR");
        fail.addCategory("android.intent.category.DEFAULT");
        fail.putExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            fail.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            fail.putExtra("teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(fail);
    }
}
