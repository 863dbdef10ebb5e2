package teldedor.burmeseradio;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast with the current index, the mirrored playback state and the play modes.
 * Made by PlaylistBuilder and PlaylistCache; shared between threads, so the methods are synchronized.
 */
public class Playlist {
    private static final Random random = new Random();

    private final String id;
    private final String title;
    private final String description;
    private final String url;
    private final String image;
    private final String author;
    private final String language;
    private final String category;
    private final long created;
    private final String detailActivity;
    private final PlaylistMode mode;
    private final List<AudioItem> items;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private int currentIndex;
    private PlaybackState playbackState = PlaybackState.Stopped;

    Playlist(String id, String title, String description, String url, String image, String author, String language,
            String category, long created, String detailActivity, PlaylistMode mode, ShuffleMode shuffleMode,
            RepeatMode repeatMode, int currentIndex, List<AudioItem> items) {
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.url = url == null ? "" : url;
        this.image = image == null ? "" : image;
        this.author = author == null ? "" : author;
        this.language = language == null ? "" : language;
        this.category = category == null ? "" : category;
        this.created = created;
        this.detailActivity = detailActivity == null ? "" : detailActivity;
        this.mode = mode == null ? PlaylistMode.MANUAL : mode;
        this.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
        this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Kept for the screens' sync points; there is nothing to synchronize. */
    static void sync() {
    }

    /**
     * True when a row of the arrays is a podcast feed, which only the playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            String type = i < types.length ? types[i] : null;
            if (files[i] != null && files[i].length() > 0 && TrackType.parse(type, files[i]) == TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** Identity of the list and the assets folder of its asset tracks. */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    public String getLanguage() {
        return language;
    }

    public String getCategory() {
        return category;
    }

    /** Epoch milliseconds. */
    public long getCreated() {
        return created;
    }

    /** Class name of the episode screen. */
    public String getDetailActivity() {
        return detailActivity;
    }

    PlaylistMode getMode() {
        return mode;
    }

    public synchronized List<AudioItem> getTracks() {
        return Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The item at i, or null for an invalid index. */
    public synchronized AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public synchronized String getItemUri(int i) {
        return isValidIndex(i) ? items.get(i).getUri() : null;
    }

    /** -1 when no track is selected. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public synchronized boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list (same id), though maybe another object; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.getId());
    }

    /** This very object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    public synchronized PlaybackState getPlaybackState() {
        return playbackState;
    }

    public synchronized void setPlaybackState(PlaybackState state) {
        playbackState = state == null ? PlaybackState.Stopped : state;
    }

    public synchronized RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public synchronized void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public synchronized ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public synchronized void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    /**
     * Moves to the next track and returns the new index: the following one (wrapping only with ALL_TRACKS),
     * or a random other one when shuffling. At the end of the list the index stays. ONE_TRACK is left to
     * the player, which repeats the track itself.
     */
    public synchronized int advance(TrackAdvance how) {
        int n = items.size();
        if (n == 0) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            int next = random.nextInt(isValidIndex(currentIndex) ? n - 1 : n);
            currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
        } else if (currentIndex + 1 < n) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /** Moves to the previous track (wrapping only with ALL_TRACKS) and returns the new index. */
    public synchronized int previous() {
        int n = items.size();
        if (n == 0) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            int prev = random.nextInt(isValidIndex(currentIndex) ? n - 1 : n);
            currentIndex = prev >= currentIndex && currentIndex >= 0 ? prev + 1 : prev;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = n - 1;
        }
        return currentIndex;
    }
}
