package teldedor.burmeseradio;

import android.widget.ScrollView;

/**
 * Posted once the Podcast4740 track info dialog is laid out: scrolls it back to the offset saved
 * under "TrackInfoScrollY".
 */
final class TrackInfoScrollRunnable implements Runnable {
    final Podcast4740 podcast;
    final ScrollView scrollView;

    TrackInfoScrollRunnable(Podcast4740 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
