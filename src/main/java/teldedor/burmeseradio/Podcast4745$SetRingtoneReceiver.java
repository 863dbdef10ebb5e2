/*
 * Receives the ringtone service's success and error broadcasts for the podcast list activity; both
 * actions are accepted and neither changes any state.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast4745$SetRingtoneReceiver extends BroadcastReceiver {
    	final Podcast4745 activity;
    	
    	public Podcast4745$SetRingtoneReceiver(Podcast4745 activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("teldedor.burmeseradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("teldedor.burmeseradio.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
    	
    }
