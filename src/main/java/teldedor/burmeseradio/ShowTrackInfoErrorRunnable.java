/*
 * Runnable that removes dialog 3 from the podcast screen and shows a long toast from the
 * unable_to_get_track_info string.
 */
package teldedor.burmeseradio;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Podcast_1586446638_f739379576 podcast;

    ShowTrackInfoErrorRunnable(Podcast_1586446638_f739379576 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
