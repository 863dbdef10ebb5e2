/*
 * Applies player service broadcasts to the podcast list screen, but only while the service is
 * playing this screen's playlist. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek
 * bar and the elapsed-time label, and ERROR shows the message in the track title view.
 * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are in its filter but match no branch.
 */
package teldedor.burmeseradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast5219$AudioServiceReceiver
   extends BroadcastReceiver
{
   final Podcast5219 podcast;
   
   public Podcast5219$AudioServiceReceiver(Podcast5219 podcast)
   {
      super();
      this.podcast = podcast;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      // Broadcasts from a service that holds another playlist are dropped as a whole, so they
      // never move this screen's seek bar or title.
      if (podcast.isPlayingThisPlaylist())
      {
         if ("teldedor.burmeseradio.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("teldedor.burmeseradio.extra.STATE");
            int playerType = intent.getIntExtra("teldedor.burmeseradio.extra.PLAYER_TYPE", 0);
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("teldedor.burmeseradio.broadcast.POSITION_CHANGED".equals(action))
         {
            // The whole position update is skipped while seekBar is null, which onStop sets.
            if (podcast.seekBar != null)
            {
               // Now move the SeekBar by the given position
               int position = intent.getIntExtra("teldedor.burmeseradio.extra.SEEK_POSITION", 0);
               // A missing SEEK_POSITION extra reads as 0 and puts the bar at its start.
               podcast.seekBar.setProgress(position);
               // The same value that sets the bar is shown as text in the time label.
               String currentTime = TimeFormatter.formatMillis(position);
               // The label is looked up once and then kept in the activity field.
               if (podcast.currentTimeView == null)
               {
                  podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
               }
               if (podcast.currentTimeView != null)
               {
                  podcast.currentTimeView.setText(currentTime);
               }
            }
         }
         else if ("teldedor.burmeseradio.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("teldedor.burmeseradio.extra.ERROR_MESSAGE");
            if (error != null)
            {
               // showTrackTitle also stores the text in statusText. onSaveInstanceState saves it,
               // so the error is shown again after the activity is recreated.
               podcast.showTrackTitle(error);
            }
         }
      }
   }
}
