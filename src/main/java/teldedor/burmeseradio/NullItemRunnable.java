package teldedor.burmeseradio;

import android.app.Activity;
import android.widget.Toast;

/**
 * Posted when track info was asked for without an item: closes the progress dialog (3) and tells
 * the user.
 */
final class NullItemRunnable implements Runnable {
    final Activity activity;

    NullItemRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
