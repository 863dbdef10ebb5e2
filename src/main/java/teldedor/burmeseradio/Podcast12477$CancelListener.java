package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the track info dialog (2): closes it for good, as OK does.
 */
public class Podcast12477$CancelListener implements DialogInterface.OnCancelListener {
	final Podcast12477 podcast;

	public Podcast12477$CancelListener(Podcast12477 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.podcast.showingTrackInfo = false;
		this.podcast.removeDialog(2);
	}
}
