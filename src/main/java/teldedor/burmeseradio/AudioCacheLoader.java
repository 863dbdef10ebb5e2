package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the file FILENAME of the app's files and answers LOADED with FILENAME
 * and AUDIO_CACHE, or ERROR with FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "teldedor.burmeseradio.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        File file = new File(this.getFilesDir(), filename);
        AudioCacheMap map = new AudioCacheMap();
        Intent i;
        try {
            try (DataInputStream in = new DataInputStream(new AtomicFile(file).openRead())) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                // nothing saved under this name yet
            }
            i = new Intent("teldedor.burmeseradio.AudioCacheLoader.broadcast.LOADED");
            i.putExtra(EXTRA + "AUDIO_CACHE", map);
        } catch (IOException e) {
            i = new Intent("teldedor.burmeseradio.AudioCacheLoader.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        this.sendBroadcast(i);
    }
}
