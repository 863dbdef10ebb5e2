/*
 * Runnable for the activity that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package teldedor.burmeseradio;

import android.widget.Toast;

final class Podcast_1586446310_038d1fcdf4$18 implements Runnable {
	
	final Podcast_1586446310_038d1fcdf4 this$0;
	
	Podcast_1586446310_038d1fcdf4$18(final Podcast_1586446310_038d1fcdf4 activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
