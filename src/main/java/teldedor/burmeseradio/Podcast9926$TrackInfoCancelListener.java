package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the track info dialog (2): closes it for good, as its OK does.
 */
public class Podcast9926$TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Podcast9926 podcast;

	public Podcast9926$TrackInfoCancelListener(Podcast9926 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.podcast.showingTrackInfo = false;
		this.podcast.removeDialog(2);
	}
}
