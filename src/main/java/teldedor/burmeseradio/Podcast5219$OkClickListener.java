package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (2): closes it for good, so it is not restored.
 */
public class Podcast5219$OkClickListener
   implements DialogInterface.OnClickListener
{
   final Podcast5219 podcast;
   
   public Podcast5219$OkClickListener(Podcast5219 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      podcast.showingTrackInfo = false;
      podcast.removeDialog(2);
   }
}
