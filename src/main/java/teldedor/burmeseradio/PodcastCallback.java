package teldedor.burmeseradio;

import android.widget.TextView;

/**
 * Tick of Podcast5219's position timer: moves the seek bar and the current time text to the
 * service's position while it plays this list, as a POSITION_CHANGED broadcast does.
 */
final class PodcastCallback
   implements Runnable
{
   final Podcast5219 podcast;
   
   PodcastCallback(Podcast5219 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public final void run()
   {
      if (podcast.seekBar != null && podcast.isPlayingThisPlaylist())
      {
         int position = podcast.audioService.getPosition();
         podcast.seekBar.setProgress(position);
         if (podcast.currentTimeView == null)
         {
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
         }
         if (podcast.currentTimeView != null)
         {
            podcast.currentTimeView.setText(TimeFormatter.formatMillis(position));
         }
      }
   }
}
