package teldedor.burmeseradio;

import android.os.Environment;

/**
 * Tells whether external storage can be written to, which downloads and deletes need.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
