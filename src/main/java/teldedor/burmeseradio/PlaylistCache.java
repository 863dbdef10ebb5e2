/*
 * Stores one playlist and its save time as a versioned JSON object in an app-private file, and
 * reads it back. An instance serves one operation: it is built empty for load or with a playlist
 * for save, then getPlaylist returns the result. All state changes go through the compare-and-set
 * loop in moveTo, except a cancel, which another thread writes straight into the public state
 * field. A save writes a temp file and renames it over the target.
 */
package teldedor.burmeseradio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Reads or writes one playlist as JSON in the app's private files, with the time it was saved.
 * The playlist manager may set state to CANCELLED from another thread; a load then yields nothing.
 */
public class PlaylistCache {
    /**
     * A file whose version differs, or that has no version at all since optInt gives 0, loads as
     * FAILED.
     */
    private static final int VERSION = 1;
    /**
     * Needs a volatile field named state of type TaskState. If either changes, newUpdater throws
     * when the class is initialized.
     */
    private static final AtomicReferenceFieldUpdater<PlaylistCache, TaskState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistCache.class, TaskState.class, "state");

    /**
     * Public so that a cancel can be set directly from another thread.
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the file was saved, epoch ms. */
    public long timestamp;
    private Playlist playlist;

    /** For a load. */
    public PlaylistCache() {
    }

    /** For a save of this playlist. */
    public PlaylistCache(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; content that is not a playlist of
     * this version leaves the cache FAILED.
     */
    public void load(Context context, String filename) throws IOException {
        // A load that was cancelled before it started reads nothing.
        if (!moveTo(TaskState.RUNNING)) {
            return;
        }
        // Runs before the try, so a missing file throws with the state left RUNNING.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // The version is checked before any other key is read.
            if (file.optInt("version") != VERSION) {
                moveTo(TaskState.FAILED);
                return;
            }
            // Set even when a cancel lands afterwards.
            timestamp = file.getLong("timestamp");
            // A cancel between reading and parsing skips building the playlist.
            if (!isCancelled()) {
                playlist = fromJson(file.getJSONObject("playlist"));
                moveTo(TaskState.FINISHED);
            }
        } catch (JSONException e) {
            moveTo(TaskState.FAILED);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the playlist with the current time, through a temp file renamed over the old one. A save
     * is never abandoned, so it ignores a cancel.
     */
    public void save(Context context, String filename) throws IOException {
        // The result is ignored, so a cancelled cache still writes the file, though it stays
        // CANCELLED.
        moveTo(TaskState.RUNNING);
        // The same value goes into the file and into timestamp, so the two agree.
        long now = System.currentTimeMillis();
        String text;
        try {
            text = new JSONObject().put("version", VERSION).put("timestamp", now).put("playlist", toJson(playlist))
                    .toString();
        } catch (JSONException e) {
            moveTo(TaskState.FAILED);
            throw new IOException(e);
        }
        // The target is replaced only by a fully written file, so a crash mid-write leaves the old
        // copy.
        String temp = filename + ".tmp";
        // MODE_PRIVATE truncates any temp file left over from before.
        OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        File target = context.getFileStreamPath(filename);
        // On failure the temp file is left behind and the old file stays.
        if (!context.getFileStreamPath(temp).renameTo(target)) {
            moveTo(TaskState.FAILED);
            throw new IOException("Cannot rename " + temp + " to " + filename);
        }
        // Updated only after the rename succeeds.
        timestamp = now;
        moveTo(TaskState.FINISHED);
    }

    /** The loaded playlist, or null when nothing was loaded or the load was cancelled. */
    public Playlist getPlaylist(Context context) {
        // For a save instance, this is the playlist that was given.
        return isCancelled() ? null : playlist;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /** False, and no change, once cancelled. */
    private synchronized boolean moveTo(TaskState next) {
        // A cancel written without the lock between the read and compareAndSet makes the CAS fail,
        // and the retry then sees CANCELLED.
        for (;;) {
            TaskState current = state;
            if (current == TaskState.CANCELLED) {
                return false;
            }
            if (STATE.compareAndSet(this, current, next)) {
                return true;
            }
        }
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : p.getTracks()) {
            // Track type is stored by value(), and the three modes are stored by name(), so
            // renaming a mode constant makes older files fail to load.
            items.put(new JSONObject().put("type", item.getTrackType().value()).put("uri", item.getUri())
                    .put("title", item.getTitle()).put("description", item.getDescription())
                    .put("artist", item.getArtist()).put("album", item.getAlbum()).put("pubDate", item.getPubDate())
                    .put("duration", item.getDuration()).put("mimeType", item.getMimeType()));
        }
        return new JSONObject().put("id", p.getId()).put("title", p.getTitle()).put("description", p.getDescription())
                .put("url", p.getUrl()).put("image", p.getImage()).put("author", p.getAuthor())
                .put("language", p.getLanguage()).put("category", p.getCategory()).put("created", p.getCreated())
                .put("detailActivity", p.getDetailActivity()).put("mode", p.getMode().name())
                .put("shuffleMode", p.getShuffleMode().name()).put("repeatMode", p.getRepeatMode().name())
                .put("currentIndex", p.getCurrentIndex()).put("items", items);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        JSONArray array = o.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A track with no uri makes getString throw, which fails the whole load. Missing
            // optional fields become "", or 0 for duration.
            String uri = item.getString("uri");
            items.add(new AudioItem(TrackType.parse(item.optString("type"), uri), uri, item.optString("title"),
                    item.optString("description"), item.optString("artist"), item.optString("album"),
                    item.optString("pubDate"), item.optInt("duration"), item.optString("mimeType")));
        }
        try {
            // The id is required. A missing created becomes 0, and a missing currentIndex becomes
            // -1.
            return new Playlist(o.getString("id"), o.optString("title"), o.optString("description"),
                    o.optString("url"), o.optString("image"), o.optString("author"), o.optString("language"),
                    o.optString("category"), o.optLong("created"), o.optString("detailActivity"),
                    PlaylistMode.valueOf(o.getString("mode")), ShuffleMode.valueOf(o.getString("shuffleMode")),
                    RepeatMode.valueOf(o.getString("repeatMode")), o.optInt("currentIndex", -1), items);
        } catch (IllegalArgumentException e) {
            // valueOf rejects unknown names with IllegalArgumentException. Converting it to
            // JSONException lets load mark the cache FAILED instead of crashing.
            throw new JSONException("Unknown mode: " + e.getMessage());
        }
    }
}
