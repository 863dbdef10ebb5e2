package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the Podcast4740 progress dialog (3): cancels the pending info lookup and forgets its
 * item.
 */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast4740 podcast;

    GettingTrackInfoCancelListener(Podcast4740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);
        }
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoItem = null;
    }
}
