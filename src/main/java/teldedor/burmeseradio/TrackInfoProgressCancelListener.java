package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the progress dialog (3): cancels the pending info lookup and forgets its item.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast15827 podcast;

    TrackInfoProgressCancelListener(Podcast15827 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.podcast.currentTask != null) {
            this.podcast.currentTask.cancel(true);
        }
        this.podcast.currentTask = null;
        this.podcast.trackInfoItem = null;
    }
}
