package teldedor.burmeseradio;

import android.widget.ScrollView;

/**
 * Posted once the track info dialog is laid out: scrolls it back to the offset saved under
 * "TrackInfoScrollY".
 */
final class ScrollTask implements Runnable {
	final Podcast12477 podcast;
	final ScrollView scroller;

	ScrollTask(Podcast12477 podcast, ScrollView scroller) {
		this.podcast = podcast;
		this.scroller = scroller;
	}

	@Override
	public final void run() {
		this.scroller.scrollTo(0, this.podcast.trackInfoScrollY);
	}
}
