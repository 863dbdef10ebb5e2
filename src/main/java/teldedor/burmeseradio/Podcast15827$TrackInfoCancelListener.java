package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the track info dialog (2): closes it for good, as OK does.
 */
public class Podcast15827$TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast15827 podcast;

    public Podcast15827$TrackInfoCancelListener(Podcast15827 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.podcast.showingTrackInfo = false;
        this.podcast.removeDialog(2);
    }
}
