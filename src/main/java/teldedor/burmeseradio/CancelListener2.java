package teldedor.burmeseradio;

import android.content.DialogInterface;

/**
 * Back on the track info dialog (2) of Podcast5219: closes it for good, as OK does.
 */
final class CancelListener2
   implements DialogInterface.OnCancelListener
{
   final Podcast5219 podcast;
   
   CancelListener2(Podcast5219 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public final void onCancel(DialogInterface dialog)
   {
      podcast.showingTrackInfo = false;
      podcast.removeDialog(2);
   }
}
