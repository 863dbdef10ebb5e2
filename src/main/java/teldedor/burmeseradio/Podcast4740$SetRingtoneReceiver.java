/*
 * Receives the ringtone service's success and error broadcasts for the list activity, which
 * registers it in onStart and unregisters it in onStop; neither branch changes any state.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast4740$SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast4740 podcast;

    public Podcast4740$SetRingtoneReceiver(Podcast4740 activity) {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        if ("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("teldedor.burmeseradio.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
