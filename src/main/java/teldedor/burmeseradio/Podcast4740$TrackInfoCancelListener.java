package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the track info dialog (2): closes it for good, as OK does.
 */
public class Podcast4740$TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast4740 podcast;

    public Podcast4740$TrackInfoCancelListener(Podcast4740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.podcast.showingTrackInfo = false;
        this.podcast.removeDialog(2);
    }
}
