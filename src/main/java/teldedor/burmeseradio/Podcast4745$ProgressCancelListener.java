package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the progress dialog (3): cancels the pending info lookup and forgets its item.
 */
public class Podcast4745$ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast4745 podcast;

    public Podcast4745$ProgressCancelListener(Podcast4745 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.podcast.pendingTask != null) {
            this.podcast.pendingTask.cancel(true);
        }
        Podcast4745.clearPendingTask(this.podcast);
        Podcast4745.clearTrackItem(this.podcast);
    }
}
