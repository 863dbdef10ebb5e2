package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the progress dialog (3): cancels the pending info lookup and forgets its item.
 */
public class Podcast5219$ProgressCancelListener
   implements DialogInterface.OnCancelListener
{
   final Podcast5219 podcast;
   
   public Podcast5219$ProgressCancelListener(Podcast5219 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public void onCancel(DialogInterface dialog)
   {
      if (podcast.infoLoader != null)
      {
         podcast.infoLoader.cancel(true);
      }
      podcast.infoLoader = null;
      podcast.trackInfoItem = null;
   }
}
