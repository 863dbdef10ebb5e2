package teldedor.burmeseradio;

import android.widget.ScrollView;

/**
 * Posted once the track info dialog is laid out: scrolls it back to the offset saved under
 * "TrackInfoScrollY".
 */
public class Podcast4745$ScrollToEndRunnable implements Runnable {
    final Podcast4745 podcast;
    final ScrollView scrollView;

    public Podcast4745$ScrollToEndRunnable(Podcast4745 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.podcast.scrollY);
    }
}
