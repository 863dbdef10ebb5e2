/*
 * Gathers playlist fields and tracks through chained setters, then build() turns them into a
 * Playlist, or returns null after a cancel or a failed feed. The state field is shared between the
 * worker running addTracks and whoever calls cancel(), and moveTo never leaves CANCELLED or
 * FAILED, so either outcome sticks for the rest of the builder's life. Feed rows go through
 * open(), which follows redirects by hand, and then readFeed(), which parses RSS and fills any
 * playlist field still empty from the channel.
 */
package teldedor.burmeseradio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a Playlist. The screens build one from their resource arrays on the main thread; the playlist
 * managers expand podcast feeds with addTracks on their worker thread, where cancel() may stop them.
 */
public class PlaylistBuilder {
    /**
     * Elements match this namespace, and the Dublin Core one below, only because readFeed turns on
     * namespace processing.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final String DC = "http://purl.org/dc/elements/1.1/";

    /**
     * Volatile because cancel() writes it from another thread while addTracks reads it before
     * every row and every feed event.
     */
    private volatile TaskState state = TaskState.PENDING;
    private String id = "";
    private String title = "";
    private String description = "";
    private String url = "";
    private String image = "";
    private String author = "";
    private String language = "";
    private String category = "";
    /**
     * -1 means unset, and build() puts the current time in its place.
     */
    private long created = -1;
    private String detailActivity = "";
    private PlaylistMode mode = PlaylistMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Passed to Playlist unchanged; -1 unless set.
     */
    private int currentIndex = -1;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String title) {
        setId(id);
        // Every string field is kept non-null, with null turned into "", so readFeed's empty()
        // checks and Playlist always get a string.
        this.title = title == null ? "" : title;
    }

    /** The playlist's id, which is also the assets folder of its asset tracks. */
    public PlaylistBuilder setId(String id) {
        this.id = id == null ? "" : id;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public PlaylistBuilder setUrl(String url) {
        this.url = url == null ? "" : url;
        return this;
    }

    public PlaylistBuilder setImage(String image) {
        this.image = image == null ? "" : image;
        return this;
    }

    public PlaylistBuilder setAuthor(String author) {
        this.author = author == null ? "" : author;
        return this;
    }

    public PlaylistBuilder setLanguage(String language) {
        this.language = language == null ? "" : language;
        return this;
    }

    public PlaylistBuilder setCategory(String category) {
        this.category = category == null ? "" : category;
        return this;
    }

    /** Epoch milliseconds; build() uses the current time when none is set. */
    public PlaylistBuilder setCreated(long created) {
        this.created = created;
        return this;
    }

    /** Class name of the episode screen. */
    public PlaylistBuilder setDetailActivity(String detailActivity) {
        this.detailActivity = detailActivity == null ? "" : detailActivity;
        return this;
    }

    public PlaylistBuilder setMode(PlaylistMode mode) {
        // Unlike the string setters, this and the two mode setters below store null as given.
        this.mode = mode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    /** Replaces the tracks with these items. */
    public PlaylistBuilder setTracks(List<AudioItem> tracks) {
        // addAll copies the elements, so later changes to the caller's list do not reach the
        // builder.
        items.clear();
        items.addAll(tracks);
        return this;
    }

    /**
     * Replaces the tracks with the rows of the four parallel arrays. Runs on the main thread, so
     * podcast feed rows are skipped: only the playlist manager expands them.
     */
    public PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesRes);
        String[] titles = res.getStringArray(titlesRes);
        String[] descriptions = res.getStringArray(descriptionsRes);
        String[] types = res.getStringArray(typesRes);
        // The old tracks are cleared only after all four arrays have been read, so a missing
        // resource throws with the tracks still in place.
        items.clear();
        // files sets the row count, and shorter arrays yield "" through at(). With 3 files and 2
        // titles, the third track gets the title "".
        for (int i = 0; i < files.length; i++) {
            TrackType type = TrackType.parse(at(types, i), files[i]);
            if (type != TrackType.PODCAST_FEED) {
                // Arguments after the description are artist, album, pubDate, duration and
                // mimeType, matching the order readFeed and PlaylistCache use.
                items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i), "", "", "", 0, ""));
            }
        }
        return this;
    }

    /**
     * Appends the rows of the four parallel arrays; each podcast feed row is fetched over HTTP and
     * replaced by the feed's episodes. Worker thread only. A failed feed makes build() return null.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Does nothing when already cancelled, and the loop's isCancelled check then ends the call
        // at once.
        moveTo(TaskState.RUNNING);
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            TrackType type = TrackType.parse(at(types, i), files[i]);
            if (type != TrackType.PODCAST_FEED) {
                items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i), "", "", "", 0, ""));
            } else if (files[i] != null && files[i].length() > 0) {
                try {
                    InputStream in = open(files[i]);
                    try {
                        readFeed(in, at(titles, i));
                    } finally {
                        // Runs even when parsing throws, so the HTTP stream is closed on every
                        // path.
                        in.close();
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    moveTo(TaskState.FAILED);
                }
            }
        }
        return this;
    }

    /** The new playlist, or null when cancelled or a feed failed. */
    public Playlist build() {
        // No call resets state, so a builder that was cancelled or failed never builds again.
        if (state == TaskState.CANCELLED || state == TaskState.FAILED) {
            return null;
        }
        moveTo(TaskState.FINISHED);
        return new Playlist(id, title, description, url, image, author, language, category,
                created < 0 ? System.currentTimeMillis() : created, detailActivity, mode, shuffleMode, repeatMode,
                currentIndex, items);
    }

    /** Called from another thread; addTracks stops before the next row or feed item. */
    public synchronized void cancel() {
        state = TaskState.CANCELLED;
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

    /** A cancel is never overwritten. */
    private synchronized void moveTo(TaskState next) {
        // CANCELLED and FAILED are terminal, so a late RUNNING or FINISHED cannot hide them.
        if (state != TaskState.CANCELLED && state != TaskState.FAILED) {
            state = next;
        }
    }

    private static String at(String[] values, int i) {
        // Gives "" for a null array, an index past its end or a null element, which keeps the
        // parallel arrays safe to read at unequal lengths.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /** GET with redirects followed by hand, since HttpURLConnection does not follow http/https switches. */
    private static InputStream open(String address) throws IOException {
        URL url = new URL(address);
        // At most 5 requests. A 301, then a 302, then a 200 uses 3 of them, and a sixth hop throws
        // the error below.
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // In milliseconds: 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without a Location header falls through to the error branch.
            if (code >= 300 && code < 400 && location != null) {
                connection.disconnect();
                // Resolving against the current URL makes relative Location values work.
                url = new URL(url, location);
            } else if (code >= 200 && code < 300) {
                // The connection stays open for the stream, which the caller closes.
                return connection.getInputStream();
            } else {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
        throw new IOException("Too many redirects for " + address);
    }

    /**
     * Appends one REMOTE_FILE item per RSS item with an enclosure, in feed order, and fills the
     * playlist's empty title, description, url, image, author, language and category from the channel.
     */
    private void readFeed(InputStream in, String rowTitle) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getNamespace returns the URI, and plain RSS elements report "",
        // which is what the rss flag tests.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the charset from the XML declaration.
        parser.setInput(in, null);
        // uri, mimeType, title, description, summary, pubDate, duration, artist
        List<String[]> entries = new ArrayList<String[]>();
        // Non-null only between an item's start and end tags. Its slots follow the order in the
        // comment above.
        String[] entry = null;
        String channelTitle = "", channelDescription = "", link = "", channelImage = "", channelAuthor = "",
                channelLanguage = "", channelCategory = "";
        boolean inImage = false;
        // Set when the root's end tag is seen. Without it the whole feed is rejected after the
        // loop.
        boolean ended = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (isCancelled()) {
                // Returns with no items appended and no fields changed.
                return;
            }
            String name = parser.getName();
            String ns = parser.getNamespace();
            boolean rss = "".equals(ns);
            boolean itunes = ITUNES.equals(ns);
            if (event == XmlPullParser.END_TAG) {
                if (rss && "item".equals(name)) {
                    // An item whose enclosure is missing, or has no url attribute, is dropped.
                    if (entry[0] != null) {
                        entries.add(entry);
                    }
                    entry = null;
                } else if (rss && "image".equals(name)) {
                    inImage = false;
                } else if (parser.getDepth() == 1) {
                    ended = true;
                }
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (rss && "item".equals(name)) {
                entry = new String[8];
            } else if (entry != null) {
                if (rss && "enclosure".equals(name)) {
                    entry[0] = parser.getAttributeValue(null, "url");
                    entry[1] = parser.getAttributeValue(null, "type");
                } else if (rss && "title".equals(name)) {
                    // nextText leaves the parser on the end tag, so the loop's next() carries on
                    // after the element.
                    entry[2] = parser.nextText().trim();
                } else if (rss && "description".equals(name)) {
                    entry[3] = parser.nextText().trim();
                } else if (itunes && "summary".equals(name)) {
                    entry[4] = parser.nextText().trim();
                } else if (rss && "pubDate".equals(name)) {
                    entry[5] = parser.nextText().trim();
                } else if (itunes && "duration".equals(name)) {
                    entry[6] = parser.nextText().trim();
                } else if ((itunes && "author".equals(name)) || (rss && "author".equals(name))
                        || (DC.equals(ns) && "creator".equals(name))) {
                    String text = parser.nextText().trim();
                    // The first of itunes:author, author or dc:creator in an item wins.
                    entry[7] = empty(entry[7]) ? text : entry[7];
                }
            } else if (rss && "image".equals(name)) {
                inImage = true;
            } else if (rss && "url".equals(name) && inImage) {
                // The first channel image wins, whether it comes from the RSS image url or from
                // itunes:image.
                channelImage = empty(channelImage) ? parser.nextText().trim() : channelImage;
            } else if (itunes && "image".equals(name)) {
                // A missing href stores null, which empty() treats as unset, so a later image can
                // still fill it.
                channelImage = empty(channelImage) ? parser.getAttributeValue(null, "href") : channelImage;
            } else if (itunes && "category".equals(name)) {
                channelCategory = empty(channelCategory) ? parser.getAttributeValue(null, "text") : channelCategory;
            } else if (parser.getDepth() == 3 && rss) {
                if ("title".equals(name)) {
                    channelTitle = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    channelDescription = parser.nextText().trim();
                } else if ("link".equals(name)) {
                    link = parser.nextText().trim();
                } else if ("language".equals(name)) {
                    channelLanguage = parser.nextText().trim();
                }
            } else if (parser.getDepth() == 3 && itunes && "author".equals(name)) {
                channelAuthor = parser.nextText().trim();
            }
        }
        if (!ended) {
            // The parser takes a document cut off inside its root as complete.
            throw new XmlPullParserException("Feed ends before its root element does");
        }
        // Episodes take the feed row's own title as album when the channel has none.
        String album = empty(channelTitle) ? rowTitle : channelTitle;
        for (String[] e : entries) {
            // An empty description falls back to itunes:summary, and an empty artist falls back to
            // the channel author.
            items.add(new AudioItem(TrackType.REMOTE_FILE, e[0], e[2], empty(e[3]) ? e[4] : e[3],
                    empty(e[7]) ? channelAuthor : e[7], album, e[5], parseDuration(e[6]), e[1]));
        }
        // Only fields still empty are filled, so values from setters or from an earlier feed in
        // the same addTracks call win.
        title = empty(title) ? channelTitle : title;
        description = empty(description) ? channelDescription : description;
        url = empty(url) ? link : url;
        image = empty(image) ? channelImage : image;
        author = empty(author) ? channelAuthor : author;
        language = empty(language) ? channelLanguage : language;
        category = empty(category) ? channelCategory : category;
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    /** itunes:duration as seconds: "s", "m:s" or "h:m:s"; 0 when missing or unreadable. */
    private static int parseDuration(String text) {
        if (empty(text)) {
            return 0;
        }
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                // Each part shifts the total by 60. For example, "1:02:03" gives (1·60+2)·60+3 =
                // 3723 and "90" gives 90, while "1:xx" hits the catch and gives 0.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
