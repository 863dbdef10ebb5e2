/*
 * Keeps one in-memory audio cache and serves the store interface by forwarding each call to it,
 * with neutral fallbacks once it is gone. Downloads, saves and loads run in the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, started here by intents. The three receivers
 * registered in onCreate read and write this class's package-visible fields (cache, saving and
 * loading flags, filenames) and re-announce results under AudioCache broadcast actions. Switching
 * caches is a two-step chain: switchCache stores pendingFilename and saves the loaded cache, then
 * the saver receiver calls loadCache for the pending name once the save ends, whatever its
 * outcome.
 */
package teldedor.burmeseradio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Target of every delegating store method; set to null in onDestroy and replaced by the
     * parcelled map when the loader receiver handles LOADED.
     */
    AudioCacheStore cache;
    /**
     * Holds whatever setListener is given; the cache's own listener is a ServiceListener attached
     * in onCreate and again after each load.
     */
    AudioCacheListener listener;
    private final Handler handler;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set by saveCache and cleared by the saver receiver on SAVED, CANCELLED or ERROR, and in
     * onCreate and onDestroy.
     */
    boolean saving;
    /**
     * Name of the save in flight; the saver receiver ignores broadcasts for any other name, and
     * saveCache refuses to start a second save of the same name.
     */
    String savingFilename;

    /**
     * Mirrors saving for loads; cleared by the loader receiver on LOADED, CANCELLED or ERROR.
     */
    boolean loading;
    /**
     * Name of the load in flight; loader broadcasts for any other name are ignored, so a stale
     * result cannot replace the cache.
     */
    String loadingFilename;

    /**
     * Set only when a load succeeds; empty means no file is loaded yet, which makes switchCache
     * load directly and makes saveCache in onDestroy do nothing.
     */
    String loadedFilename;
    // cache file to load once the current cache has been saved
    String pendingFilename;

    public AudioCacheService() {
        super();
        this.loadedFilename = "";
        this.pendingFilename = "";
        // A fresh map lets store calls work before any cache file has been loaded.
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    /**
     * Like the other store methods, forwards to cache and falls back to a neutral value (an empty
     * item here, empty strings, -1, NONE or false elsewhere) when cache is null, as it is after
     * onDestroy.
     */
    @Override
    public final CacheItem getItem(String s) {
        return ((this.cache!=null)? this.cache.getItem(s) : CacheItem.empty());
    }

    @Override
    public final String getStorageDirectory() {
        return ((this.cache!=null)? this.cache.getStorageDirectory() : "");
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Setters here and below silently do nothing when cache is null.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache!=null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void updateStatus(String fromUri, int progress, CacheStatus status) {
        if (this.cache!=null) {
            this.cache.updateStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (this.cache!=null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (this.cache!=null) {
            this.cache.setPath(fromUri, toPath);
        }
    }

    /**
     * Called by the downloader receiver after it marks the item cached and DOWNLOADED; the
     * autoplay flag is passed through from the downloader's broadcast.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FROM_URI", fromUri);
        i.putExtra("teldedor.burmeseradio.extra.TO_PATH", toPath);
        i.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", autoPlay);
        this.sendBroadcast(i);
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (this.cache!=null) {
            this.cache.setCached(fromUri, cached);
        }
    }

    /**
     * Returns true when a cached file already exists or a download has been started, and false for
     * a null or empty uri, a null cache, or no external storage. Example: overWrite false, item
     * cached and its file present gives READY, an ALREADY_IN_CACHE broadcast and true; if the file
     * was removed from disk, control falls through and it is downloaded again.
     */
    public final boolean download(String fromUri, boolean overWrite, boolean autoPlay) {
        if (this.cache!=null && fromUri != null && fromUri.length()>0 ) {
            if (!overWrite && this.cache.isCached(fromUri)) {
                String path = this.cache.getFilePath(fromUri);
                if (new File(path).exists()) {
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("teldedor.burmeseradio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("teldedor.burmeseradio.extra.FROM_URI", fromUri);
                    i.putExtra("teldedor.burmeseradio.extra.TO_PATH", path);
                    i.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", autoPlay);
                    this.sendBroadcast(i);
                    return true;
                }
            }

            // Without external storage no status is changed and the method returns false.
            if (StorageChecker.isExternalStorageAvailable()) {
                // QUEUED until the downloader reports progress, when the downloader receiver moves
                // it to DOWNLOADING.
                this.cache.setStatus(fromUri, CacheStatus.QUEUED);

                // Creates the storage directory before the downloader tries to write into it.
                File parentFile = new File(this.cache.getStorageDirectory());
                parentFile.mkdirs();

                // The new path is stored first and then read back through getFilePath for the
                // TO_PATH extra.
                String path = this.cache.createPath(fromUri);
                this.cache.setPath(fromUri, path);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("teldedor.burmeseradio.extra.FROM_URI", fromUri);
                i.putExtra("teldedor.burmeseradio.extra.TO_PATH", this.cache.getFilePath(fromUri));
                i.putExtra("teldedor.burmeseradio.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("teldedor.burmeseradio.extra.AUTOPLAY", autoPlay);
                i.putExtra("teldedor.burmeseradio.extra.OVERWRITE", overWrite);
                // The downloader is told that text/html is not acceptable, so an HTML page served
                // in place of audio is not stored as the file.
                ArrayList<String> unacceptableMimeList = new ArrayList<>();
                unacceptableMimeList.add("text/html");
                i.putStringArrayListExtra(
                        "teldedor.burmeseradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeList);
                this.startService(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Shares its action with broadcastErrorWithMessage and broadcastFileError; this variant
     * carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FILE", "");
        this.sendBroadcast(i);
    }

    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which CacheStatus.valueOf turns back into the
        // constant.
        i.putExtra("teldedor.burmeseradio.extra.STATUS", status.name());
        i.putExtra("teldedor.burmeseradio.extra.FILE", fromUri);
        this.sendBroadcast(i);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FROM_URI", fromUri);
        i.putExtra("teldedor.burmeseradio.extra.TO_PATH", toPath);
        this.sendBroadcast(i);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return (this.cache!=null && this.cache.hasItem(fromUri));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FROM_URI", fromUri);
        i.putExtra("teldedor.burmeseradio.extra.TO_PATH", toPath);
        this.sendBroadcast(i);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (this.cache!=null && this.cache.isCached(fromUri));
    }

    @Override
    public final int getProgress(String fromUri) {
        return ((this.cache!=null)? this.cache.getProgress(fromUri) : -1);
    }

    final void broadcastErrorWithMessage(String fromUri, String errorMsg) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE", errorMsg);
        i.putExtra("teldedor.burmeseradio.extra.FILE", fromUri);
        this.sendBroadcast(i);
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return ((this.cache!=null)? this.cache.getStatus(fromUri) : CacheStatus.NONE);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return ((this.cache!=null)? this.cache.getFilePath(fromUri) : "");
    }

    @Override
    public final String getCachedName(String name) {
        return ((this.cache!=null)? this.cache.getCachedName(name) : "");
    }

    @Override
    public final String createPath(String originalUri) {
        return ((this.cache!=null)? this.cache.createPath(originalUri) : "");
    }

    /**
     * Needs a non-empty name, a non-null cache, and a name different from the save already in
     * flight. The cache is sent as a parcelable extra, so the cast means cache must be an
     * AudioCacheMap. The flags are set before startService so the saver receiver can match the
     * result by name.
     */
    final void saveCache(String filename) {
        if (filename!=null && filename.length()>0
                && this.cache!=null
                && !filename.equals(this.savingFilename)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("teldedor.burmeseradio.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            i.putExtra("teldedor.burmeseradio.extra.FILENAME", filename);
            this.saving = true;
            this.savingFilename = filename;
            this.startService(i);
        }
    }

    /**
     * Same guards as saveCache, keyed on loadingFilename. Clearing a matching pendingFilename
     * keeps the saver receiver from starting the same load again after a save finishes.
     */
    final void loadCache(final String filename) {
        if (filename!=null && filename.length()>0
                && this.cache!=null
                && !filename.equals(this.loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("teldedor.burmeseradio.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFilename = filename;
            this.startService(i);
            if (filename.equals(this.pendingFilename)) { this.pendingFilename = ""; }
        }
    }

    /**
     * Examples: nothing loaded and switchCache("b.dat") calls loadCache("b.dat") directly; with
     * "a.dat" loaded, pendingFilename becomes "b.dat" and "a.dat" is saved, after which the saver
     * receiver loads "b.dat"; asking for "a.dat" again only clears any pending switch.
     */
    public final void switchCache(String fileName) {
        if (fileName==null || fileName.length()<=0) {
            return;
        }
        if (this.loadedFilename == null || this.loadedFilename.length() == 0) {
            this.loadCache(fileName);
        } else if (!fileName.equals(this.loadedFilename)) {
            // save the current cache first; the saver receiver loads the pending one afterwards
            this.pendingFilename = fileName;
            this.saveCache(this.loadedFilename);
        } else {
            this.pendingFilename = "";
        }
    }

    /**
     * A cancel request goes out only when the item's status is DOWNLOADING; QUEUED and every other
     * status do nothing. The downloader's CANCELLED broadcast later sets the item's status through
     * the downloader receiver.
     */
    public final void cancelDownload(String uri) {
        if (this.cache!=null && uri != null && uri.length()>0) {
            CacheStatus status = this.cache.getStatus(uri);
            if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
                Intent i = new Intent(
                        "teldedor.burmeseradio.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class
                );
                i.putExtra("teldedor.burmeseradio.extra.FROM_URI", uri);
                this.startService(i);
            }
        }
    }

    /**
     * Returns true whenever the guards pass, even if the stored path is empty or deletion is still
     * running. An existing file is removed by a FileDeleteTask that reports to a DeleteCallback; a
     * file already missing from disk is marked not cached and READY at once.
     */
    public final boolean deleteItem(String uri) {
        if (this.cache!=null && uri != null && uri.length()>0 && StorageChecker.isExternalStorageAvailable()
                && this.cache.isCached(uri)) {
            String path = this.cache.getFilePath(uri);
            if (path != null && path.length()>0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(this, uri, path));
                    deleteTask.execute(path);
                } else {
                    this.cache.setCached(uri, false);
                    this.cache.setStatus(uri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FILENAME", filename);
        this.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FILENAME", filename);
        this.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // A null cache or the EMPTY map is replaced so that the listener is never attached to the
        // EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new ServiceListener(this));
        // Each receiver is created and registered only if its field is null, so a second onCreate
        // does not register duplicates; the flags are reset alongside their receiver.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.burmeseradio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("teldedor.burmeseradio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.burmeseradio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("teldedor.burmeseradio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("teldedor.burmeseradio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED stops other apps from sending to
     * these receivers; older releases only have the two-argument registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches this instance from here on. The
     * loaded cache is saved before cache is set to null, because saveCache refuses to run with a
     * null cache; an empty loadedFilename makes that save do nothing.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver!=null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver!=null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (this.loaderReceiver!=null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        this.saveCache(this.loadedFilename);
        if (this.cache!=null) {
            this.cache.setListener((AudioCacheListener)null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read with no null check, so the intent must have an action.
        String action = intent.getAction();
        // START and SET_ITEM are accepted but do nothing beyond starting the service.
        if (action.equals("teldedor.burmeseradio.AudioCache.action.START")) {
        } else if (action.equals("teldedor.burmeseradio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty name falls back to the default cache file name, for saving
                // here and for loading below.
                filename = "teldedor.burmeseradio_cache.dat";
            }
            this.saveCache(filename);
        } else if (action.equals("teldedor.burmeseradio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("teldedor.burmeseradio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "teldedor.burmeseradio_cache.dat";
            }
            this.loadCache(filename);
        } else if (action.equals("teldedor.burmeseradio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("teldedor.burmeseradio.AudioCache.action.DOWNLOAD")) {
            this.download(
                    intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI"),
                    intent.getBooleanExtra("teldedor.burmeseradio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("teldedor.burmeseradio.extra.AUTOPLAY", false)
            );
        } else if (action.equals("teldedor.burmeseradio.AudioCache.action.DELETE")) {
            this.deleteItem(intent.getStringExtra("teldedor.burmeseradio.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return this.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
       // Returning true makes the system call onRebind when clients bind again later.
       return true;
    }

    /**
     * Used by both the saver and loader receivers with the affected cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FILENAME", filename);
        this.sendBroadcast(i);
    }

    /**
     * Puts the given string in the FILE extra and sends no ERROR_MESSAGE extra.
     */
    final void broadcastFileError(String filePath) {
        Intent i = new Intent();
        i.setAction("teldedor.burmeseradio.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.burmeseradio.extra.FILE", filePath);
        this.sendBroadcast(i);
    }
}
