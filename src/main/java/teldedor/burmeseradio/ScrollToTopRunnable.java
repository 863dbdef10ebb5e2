package teldedor.burmeseradio;

import android.widget.ScrollView;

/**
 * Posted once the track info dialog of Podcast5219 is laid out: scrolls it back to the offset
 * saved under "TrackInfoScrollY" (0 for newly shown info, hence the name).
 */
final class ScrollToTopRunnable
   implements Runnable
{
   final Podcast5219 podcast;
   final ScrollView scrollView;
   
   ScrollToTopRunnable(Podcast5219 podcast, ScrollView scrollView)
   {
      this.podcast = podcast;
      this.scrollView = scrollView;
   }
   
   @Override
   public final void run()
   {
      scrollView.scrollTo(0, podcast.trackInfoScrollY);
   }
}
