package teldedor.burmeseradio;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files, and answers SAVED or ERROR
 * with that FILENAME. The file is replaced atomically, so a failed write keeps the old one.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "teldedor.burmeseradio.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "ERROR";
        if (map != null) {
            AtomicFile file = new AtomicFile(new File(this.getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                DataOutputStream data = new DataOutputStream(out);
                map.write(data);
                data.flush();
                file.finishWrite(out);
                result = "SAVED";
            } catch (IOException e) {
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
        Intent i = new Intent("teldedor.burmeseradio.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        this.sendBroadcast(i);
    }
}
