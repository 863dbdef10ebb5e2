/*
 * Carries out playlist requests for one podcast on the IntentService worker thread, handling one
 * intent at a time and announcing each result by broadcast. LOAD reads a cached playlist and
 * accepts it only within a maximum age. EXPAND copies the current playlist's metadata and adds
 * tracks from four string-array resources, optionally saving afterwards. SAVE writes the current
 * playlist through PlaylistCache. Status is mirrored into private SharedPreferences for the static
 * readStatus-based checks, while CANCEL is handled in onStartCommand on the main thread, where it
 * can flag the cache or builder the worker is still using.
 */
package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Actions and broadcasts use the Podcast5219 prefix; the extra keys carry no podcast prefix.
 */
public class Podcast5219_PlaylistManager extends IntentService {

    /**
     * Static so the last loaded or expanded playlist survives between service instances; EXPAND
     * uses it as its template and SAVE writes it.
     */
    private static volatile Playlist currentPlaylist;
    private volatile PlaylistCache cache;
    private volatile PlaylistBuilder expander;
    /**
     * Set only to true, in onStartCommand; from then on each LOAD this instance handles reports
     * CANCELLED_LOADING, and each EXPAND with a current playlist reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Last status in memory; the error and PLAYLIST_NOT_LOADED broadcasts read it, so setStatus
     * must come first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     *  Constructors
     */

    public Podcast5219_PlaylistManager() {
        // Names the worker thread IntentService creates.
        super("Podcast5219_PlaylistManager");
    }

    /*
     *  Getters
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Gives back the cached playlist only after a load that neither fails nor is cancelled and
     * that passes the age check; on every other path it returns null after setting STALE,
     * CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        cache = new PlaylistCache();
        if (cache != null) {
            try {
                // Taken before load, so the duration of the load is not added to the age.
                long time = System.currentTimeMillis();
                cache.load(this, filename);
                if (!cache.isCancelled() && !cache.isFailed()) {
                    // Example: with the default one-day maxAge of 86,400,000 ms, a cache written
                    // 30 hours ago has age 108,000,000 and is STALE. A timestamp ahead of the
                    // clock makes age negative and is also stale, and maxAge of zero or below
                    // disables the check.
                    long age = time - cache.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = cache.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // Cancellation is tested first, so a load that is both cancelled and failed
                    // reports CANCELLED_LOADING.
                    setStatus(cache.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Must precede the IOException catch, its superclass, for a missing file to report
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }



    /**
     * Returns the status setStatus last committed, or UNKNOWN if none; a stored name matching no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("teldedor.burmeseradio.Podcast5219.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Sets the template for the next EXPAND and the playlist the next SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING with an ERROR broadcast; only a completed save returns early after
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // With the status at SAVING, onDestroy leaves this cache running.
            cache = new PlaylistCache(playlist);
            if (cache == null) {
                return;
            }
            try {
                cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit is synchronous, so the stored value is in place when this returns and readStatus sees
     * it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("teldedor.burmeseradio.Podcast5219.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // The preference file name here and in readStatus must match.
                editor.commit();
            }
        }
    }


    /**
     * Reads the status field for the STATUS extra; filename and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
     * checks are true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * A cache task is left running while the status is SAVING, so stopping the service does not
     * cancel a save in progress; any running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // If anything is still running, mark it cancelled
        if (status != PlaylistStatus.SAVING) {
            if (cache != null) {
                if (cache.isRunning() || cache.isPending()) {
                    cache.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Chooses a branch by action; each one first persists an in-progress status, then sends a
     * broadcast naming the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                // Defaults to one day when no MAX_AGE_MILLISECS extra is supplied.
                final long maxAge = intent.getLongExtra("teldedor.burmeseradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING without touching the
                // cache.
                if (filename != null && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal overrides the load outcome, so a successfully loaded
                    // playlist is discarded if CANCEL arrived meanwhile.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sendBroadcast, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so setCurrentPlaylist from elsewhere cannot change the template
                // during the build.
                Playlist template = currentPlaylist;
                if (template != null) {
                    String playlistId = template.getId();
                    // getStringArray throws Resources.NotFoundException unless each of these ids
                    // names a string-array resource.
                    int filesRes = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("teldedor.burmeseradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                    // Example: a missing filename extra gives null, which is not equal to the
                    // empty string, so save can still be true and savePlaylist later reports
                    // ERROR_SAVING; an empty string disables saving.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra("teldedor.burmeseradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // Checked once before building; a cancel during the build is detected
                    // afterwards through expander.isCancelled.
                    final boolean cancelledBefore = cancelled;
                    if (cancelledBefore) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.getId());
                    } else {
                        if (template != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // Stored in the field before the build starts so a CANCEL or
                                // onDestroy can cancel it mid-build.
                                expander = new PlaylistBuilder(template.getId(), template.getTitle());
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesRes);
                                    String[] titles = resources.getStringArray(titlesRes);
                                    String[] descriptions = resources.getStringArray(descriptionsRes);
                                    String[] trackTypes = resources.getStringArray(trackTypesRes);

                                    // Copies the template's id, title, description, author, image
                                    // and category, and adds tracks from the four arrays.
                                    playlist
                                            = expander.setDescription(template.getDescription())
                                            .setAuthor( template.getAuthor() )
                                            .setImage( template.getImage() )
                                            .setCategory( template.getCategory())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    if (cancelledBefore) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // The status must precede broadcastError, which puts it in the STATUS
                        // extra.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("teldedor.burmeseradio.Podcast5219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the one later SAVE and EXPAND
                                // requests use.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("teldedor.burmeseradio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Save happens after the EXPANDED broadcast, leaving SAVED or
                            // ERROR_SAVING as the last persisted status.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist means no template, so the error broadcast has no
                    // filename or playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.SAVE".equals(action)) {
                // Persisted before savePlaylist checks its inputs; invalid input then overwrites
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("teldedor.burmeseradio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Called on the main thread as each intent arrives, ahead of the worker queue, so CANCEL takes
     * effect while another request is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("teldedor.burmeseradio.Podcast5219.PlaylistManager.action.CANCEL".equals(action)) {
                // Raised before the tasks are flagged, so the worker sees it however its checks
                // interleave with this.
                cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which in turn triggers onDestroy.
                stopSelf();
            }
        }
        // All intents, CANCEL too, go on to super, which queues them for onHandleIntent, where
        // CANCEL has no effect.
        return super.onStartCommand(intent, flags, startId);
    }


}
