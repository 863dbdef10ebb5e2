package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (2): closes it for good, so it is not restored.
 */
public class Podcast9926$OkClickListener implements DialogInterface.OnClickListener {
	final Podcast9926 podcast;

	public Podcast9926$OkClickListener(Podcast9926 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.podcast.showingTrackInfo = false;
		this.podcast.removeDialog(2);
	}
}
