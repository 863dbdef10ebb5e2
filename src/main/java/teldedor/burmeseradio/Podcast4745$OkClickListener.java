package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (2): closes it for good, so it is not restored.
 */
public class Podcast4745$OkClickListener implements DialogInterface.OnClickListener {
    final Podcast4745 podcast;

    public Podcast4745$OkClickListener(Podcast4745 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.podcast.showingTrackInfo = false;
        this.podcast.removeDialog(2);
    }
}
