package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the progress dialog (3): cancels the pending info lookup and forgets its item.
 */
public class Podcast9926$ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Podcast9926 podcast;

	public Podcast9926$ProgressCancelListener(Podcast9926 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (this.podcast.trackInfoTask != null) {
			this.podcast.trackInfoTask.cancel(true);
		}
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoItem = null;
	}
}
