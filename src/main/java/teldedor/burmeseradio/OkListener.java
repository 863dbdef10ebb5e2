package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * OK on the track info dialog (2): closes it for good.
 */
final class OkListener implements DialogInterface.OnClickListener {
	final Podcast12477 podcast;

	OkListener(Podcast12477 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.podcast.showingTrackInfo = false;
		this.podcast.removeDialog(2);
	}
}
