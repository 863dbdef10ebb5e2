package teldedor.burmeseradio;

import android.app.Activity;
import android.widget.Toast;

/**
 * Posted when a track's file could not be opened for its info: closes the progress dialog (3)
 * and tells the user.
 */
final class FileErrorRunnable implements Runnable {
    final Activity activity;

    FileErrorRunnable(Activity activity, AudioItem item) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
