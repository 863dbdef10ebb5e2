package teldedor.burmeseradio;

import android.widget.ScrollView;

/**
 * Posted once the track info dialog is laid out: scrolls it back to the offset saved under
 * "TrackInfoScrollY".
 */
final class ScrollViewRunnable implements Runnable {
    final Podcast15827 podcast;
    final ScrollView scrollView;

    ScrollViewRunnable(Podcast15827 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
