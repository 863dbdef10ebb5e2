package teldedor.burmeseradio;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen from a list: handed to ActivityHooks, which runs it when the list is ready.
 */
final class ExpandRunnable implements Runnable {
    final Activity activity;
    final Intent intent;

    ExpandRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        this.activity.startActivity(this.intent);
    }
}
