/*
 * Updates the podcast list activity from the audio service's playback broadcasts, but only while
 * the service holds the activity's own playlist; broadcasts about any other list are dropped.
 * State changes redraw the list, position changes move the seek bar and the current-time label,
 * and errors show their text in the track title view.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast4745$AudioServiceReceiver extends BroadcastReceiver {
    	final Podcast4745 activity;
    	
    	public Podcast4745$AudioServiceReceiver(Podcast4745 activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// False when the service is not bound or there is no playlist, which also keeps the
			// branches below from touching a null service.
			boolean audioServiceIsPlaying = this.activity.isPlayingCurrentPlaylist();
			if (audioServiceIsPlaying) {
				if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
					int playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
					if (this.activity.seekBar != null) {
						// The position is in milliseconds, since formatTime passes it to
						// TimeFormatter.formatMillis; without a seek bar neither view changes.
						int pos = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
						this.activity.seekBar.setProgress(pos);
						Podcast4745.setCurrentTimeText(this.activity, Podcast4745.formatTime(pos));
					} else {
						Podcast4745.isPositionTracing();
					}
				} else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					Podcast4745.isTextTracing();
				} else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Podcast4745.showStatusText(this.activity, errorMessage);
					}
				}
			}
		}
    	
    }
