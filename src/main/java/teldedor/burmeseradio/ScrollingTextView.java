/*
 * A TextView that always reports itself as focused and passes only focus gains to its superclass,
 * so behaviour that TextView ties to focus, such as marquee scrolling, is never switched off by a
 * focus loss.
 */
package teldedor.burmeseradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returning true regardless of real focus makes TextView treat the view as focused at all
	 * times.
	 */
	@Override
	public boolean isFocused() { 
		return true; 
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { 
		// Focus losses are dropped here and in onWindowFocusChanged, so the superclass never sees
		// focus leave.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
    public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
