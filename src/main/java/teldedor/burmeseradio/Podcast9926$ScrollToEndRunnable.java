package teldedor.burmeseradio;

import android.widget.ScrollView;

/**
 * Posted once the track info dialog is laid out: scrolls it back to the offset saved under
 * "TrackInfoScrollY".
 */
public class Podcast9926$ScrollToEndRunnable implements Runnable {
	final Podcast9926 podcast;
	final ScrollView scrollView;

	public Podcast9926$ScrollToEndRunnable(Podcast9926 podcast, ScrollView scrollView) {
		this.podcast = podcast;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
	}
}
