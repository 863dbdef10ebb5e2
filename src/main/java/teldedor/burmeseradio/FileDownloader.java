/*
 * Downloads run one after another on the IntentService worker thread through onHandleIntent, which
 * calls fetch to stream the body into the ".part" file, while onStartCommand runs on the main
 * thread and can flag the running download as cancelled. The two threads share only currentUri and
 * cancelled. Every handled request first broadcasts DOWNLOADING, then ends with exactly one of
 * ERROR, CANCELLED or DOWNLOADED, with PROGRESS possibly in between. result, sendProgress and
 * sendError build those broadcasts.
 */
package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as FileDownloader broadcasts. The file is written to
 * TO_PATH + ".part" and renamed when complete, so TO_PATH only ever holds whole files.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent carries the FROM_URI to stop; it only has an effect while that same URI is
     * the running download.
     */
    static final String ACTION_CANCEL = "teldedor.burmeseradio.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus a name, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "teldedor.burmeseradio.FileDownloader.broadcast.";
    /**
     * Every extra key, both in requests and in broadcasts, is this prefix plus a name such as
     * "FROM_URI".
     */
    private static final String EXTRA = "teldedor.burmeseradio.extra.";
    // time between PROGRESS broadcasts, in ms
    private static final long PROGRESS_INTERVAL = 500;

    // URI of the running download, read by onStartCommand on the main thread
    private volatile String currentUri;
    /**
     * Set on the main thread by onStartCommand and polled by the read loop in fetch on the worker
     * thread; volatile so the worker sees the change.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL for the running download is flagged here, because queued intents only reach
     * onHandleIntent after the download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(this.currentUri)) {
                this.cancelled = true;
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent drops it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents arrive here only after the download they targeted has ended, so there is
        // nothing left to do.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromUri == null || fromUri.length() == 0) {
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // Clears any flag left over from the previous download before this URI becomes the one
        // that cancels match.
        this.cancelled = false;
        this.currentUri = fromUri;
        try {
            // Sent before the destination check, so listeners see DOWNLOADING even when the
            // request ends in ERROR.
            Intent downloading = this.result("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            this.sendBroadcast(downloading);
            if (toPath == null || toPath.length() == 0) {
                this.sendError(fromUri, "No destination for the download");
                return;
            }
            // lets the system create the app's external folder
            this.getExternalFilesDir(null);
            File file = new File(toPath);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // An existing file is kept and reported as DOWNLOADED without a fetch, unless
            // OVERWRITE is set.
            if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                File part = new File(toPath + ".part");
                try {
                    if (!this.fetch(intent, fromUri, part)) {
                        part.delete();
                        return;
                    }
                    // The old file is deleted only after the part is complete; a failed delete or
                    // rename is turned into an ERROR.
                    if (file.exists() && !file.delete() || !part.renameTo(file)) {
                        throw new IOException("Cannot write " + toPath);
                    }
                } catch (IOException e) {
                    part.delete();
                    // Falls back to the exception's class name when the exception has no message,
                    // so ERROR_MESSAGE is never null.
                    this.sendError(fromUri, (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
                    return;
                }
            }
            Intent downloaded = this.result("DOWNLOADED", fromUri);
            downloaded.putExtra(EXTRA + "TO_PATH", toPath);
            downloaded.putExtra(EXTRA + "AUTOPLAY", autoPlay);
            this.sendBroadcast(downloaded);
        } finally {
            // Cleared on every exit, so a cancel arriving after the download has ended no longer
            // matches.
            this.currentUri = null;
        }
    }

    /**
     * Copies the response into part. Returns false when the download ended with a CANCELLED or
     * ERROR broadcast already sent.
     */
    private boolean fetch(Intent intent, String fromUri, File part) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            // Any non-2xx code after redirects ends the download, e.g. a 404 gives "HTTP 404 Not
            // Found".
            if (code < 200 || code > 299) {
                this.sendError(fromUri, "HTTP " + code + " " + conn.getResponseMessage());
                return false;
            }
            String type = conn.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped before comparing, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String r : refused) {
                    if (mime.equals(r.toLowerCase(Locale.ROOT))) {
                        this.sendError(fromUri, "Unacceptable content type " + mime);
                        return false;
                    }
                }
            }
            // getContentLengthLong needs API 24; older releases parse the header. An unknown
            // length (-1) becomes 0, so TOTAL_BYTES 0 means the total is unknown.
            long total = (Build.VERSION.SDK_INT >= 24) ? conn.getContentLengthLong()
                    : parseLength(conn.getHeaderField("Content-Length"));
            total = Math.max(total, 0);
            long written = 0;
            long lastReport = SystemClock.elapsedRealtime();
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked after each read; the chunk just read is not written.
                    if (this.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    written += n;
                    // At most one PROGRESS every 500 ms, e.g. a read finishing at 499 ms after the
                    // last report sends nothing.
                    if (SystemClock.elapsedRealtime() - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = SystemClock.elapsedRealtime();
                        this.sendProgress(fromUri, written, total);
                    }
                }
            }
            if (this.cancelled) {
                this.sendBroadcast(this.result("CANCELLED", fromUri));
                return false;
            }
            // Reports the final byte count, which the throttle may have held back.
            this.sendProgress(fromUri, written, total);
            return true;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A missing or non-numeric Content-Length gives 0, the same as an unknown length.
     */
    private static long parseLength(String value) {
        try {
            return (value != null) ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Intent result(String action, String fromUri) {
        Intent i = new Intent(BROADCAST + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", fromUri);
        return i;
    }

    private void sendProgress(String fromUri, long written, long total) {
        Intent i = this.result("PROGRESS", fromUri);
        i.putExtra(EXTRA + "PROGRESS_BYTES", written);
        i.putExtra(EXTRA + "TOTAL_BYTES", total);
        this.sendBroadcast(i);
    }

    private void sendError(String fromUri, String message) {
        Intent i = this.result("ERROR", fromUri);
        i.putExtra(EXTRA + "ERROR_MESSAGE", message);
        this.sendBroadcast(i);
    }
}
