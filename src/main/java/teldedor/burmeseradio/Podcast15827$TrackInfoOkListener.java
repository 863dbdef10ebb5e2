package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (2): closes it for good, so it is not restored.
 */
public class Podcast15827$TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast15827 podcast;

    public Podcast15827$TrackInfoOkListener(Podcast15827 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.podcast.showingTrackInfo = false;
        this.podcast.removeDialog(2);
    }
}
