package teldedor.burmeseradio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory audio cache: one CacheItem per URI string. It is parcelled into the saver's
 * intent and back out of the loader's broadcast; the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Placeholder compared by identity only; never used as a working cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // version of the file format written by write()
    private static final int FILE_VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
        super();
    }

    // the stored item, created when missing
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The audio directory under the app's folder on external storage.
     */
    @Override
    public String getStorageDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/teldedor.burmeseradio/files/audio").getAbsolutePath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        this.obtain(uri).progress = progress;
    }

    @Override
    public void updateStatus(String uri, int progress, CacheStatus status) {
        this.setProgress(uri, progress);
        this.setStatus(uri, status);
    }

    /**
     * The listener hears of the new status only when it differs from the stored one.
     */
    @Override
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = this.obtain(uri);
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChange(uri, status);
            }
        }
    }

    @Override
    public void setPath(String uri, String path) {
        this.obtain(uri).path = path;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        this.obtain(uri).cached = cached;
    }

    @Override
    public boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return this.getItem(uri).cached;
    }

    @Override
    public int getProgress(String uri) {
        return this.getItem(uri).progress;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return this.getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return this.getItem(uri).path;
    }

    /**
     * Hex MD5 of the URI, keeping a short alphanumeric extension of its last path segment, so
     * "http://host/ep.mp3?x=1" gives "<md5>.mp3". The same URI always gives the same name.
     */
    @Override
    public String getCachedName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            name.append(Integer.toHexString(uri.hashCode()));
        }
        String segment = uri.replaceFirst("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    @Override
    public String createPath(String uri) {
        return this.getStorageDirectory() + File.separator + this.getCachedName(uri);
    }

    /**
     * Writes the cache file format: version, count, then per item uri, status name, cached flag,
     * path and progress.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write() wrote. An unknown version or status throws IOException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            String uri = in.readUTF();
            String status = in.readUTF();
            try {
                map.items.put(uri, new CacheItem(CacheStatus.valueOf(status), in.readBoolean(),
                        in.readUTF(), in.readInt()));
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status " + status);
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readString();
                map.items.put(uri, new CacheItem(CacheStatus.valueOf(in.readString()),
                        in.readInt() != 0, in.readString(), in.readInt()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
