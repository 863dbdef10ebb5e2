/*
 * Mirrors the audio service's playback broadcasts into the list activity's widgets. Every
 * broadcast is dropped unless isPlayingHere reports that the service holds the activity's own
 * playlist, so playback of another list never moves this screen's seek bar. State changes redraw
 * the list rows, position updates move the seek bar and the elapsed-time label, and errors replace
 * the track title text.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast4740$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast4740 podcast;

    public Podcast4740$AudioServiceReceiver(Podcast4740 activity) {
        podcast = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        if (podcast.isPlayingHere()) {
        	if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
                intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);

                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null, which stops position updates from reaching a widget
                // of a stopped screen; the same millisecond value drives both the bar's progress
                // and the formatted time label.
                if (podcast.seekBar != null) {
                	final int playerPosition = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
                	podcast.seekBar.setProgress(playerPosition);
                	Podcast4740.setCurrentTime(podcast, TimeFormatter.formatMillis(playerPosition));
                }
        	} else if ("teldedor.burmeseradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// nothing to do
        	} else if ("teldedor.burmeseradio.broadcast.TRACK_CHANGED".equals(action)) {
        		// nothing to do
        	} else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action)) {
            	final String message = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
            	if (message != null) {
            		Podcast4740.setStatusText(podcast, message);
            	}
        	}
        }
    }
}
