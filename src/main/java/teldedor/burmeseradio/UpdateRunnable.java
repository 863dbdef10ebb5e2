package teldedor.burmeseradio;

import android.app.ListActivity;
import android.widget.BaseAdapter;

/**
 * Redraws a list screen's rows, e.g. after a cache status change.
 */
final class UpdateRunnable implements Runnable {
    final ListActivity activity;

    UpdateRunnable(ListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
