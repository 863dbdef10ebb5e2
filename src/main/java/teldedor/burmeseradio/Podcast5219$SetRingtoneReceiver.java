/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity it was
 * built with. The activity registers it in onStart and unregisters it in onStop.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast5219$SetRingtoneReceiver
   extends BroadcastReceiver
{
   final Podcast5219 podcast;
   
   public Podcast5219$SetRingtoneReceiver(Podcast5219 podcast)
   {
      super();
      this.podcast = podcast;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("teldedor.burmeseradio.SetRingtoneService.ERROR".equals(action))
      {
      }
   }
}
