package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the progress dialog (3): cancels the pending info lookup and forgets its item.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Podcast12477 podcast;

	DialogCancelListener(Podcast12477 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.podcast.pendingTask != null) {
			this.podcast.pendingTask.cancel(true);
		}
		this.podcast.pendingTask = null;
		this.podcast.trackInfoItem = null;
	}
}
