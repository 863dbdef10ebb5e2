package teldedor.burmeseradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's tick every second on the main thread while started (position and time texts).
 */
class PositionTimer {
	private static final long PERIOD_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// the tick may have stopped the timer
			if (running) {
				handler.postDelayed(this, PERIOD_MS);
			}
		}
	};

	PositionTimer(Runnable tick) {
		this.tick = tick;
	}

	/** First tick after one second; starting a started timer changes nothing. */
	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	/** Drops the pending tick; safe when not started. */
	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
