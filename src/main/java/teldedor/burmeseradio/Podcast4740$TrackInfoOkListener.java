package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (2): closes it for good, so it is not restored.
 */
public class Podcast4740$TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast4740 podcast;

    public Podcast4740$TrackInfoOkListener(Podcast4740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.podcast.showingTrackInfo = false;
        this.podcast.removeDialog(2);
    }
}
