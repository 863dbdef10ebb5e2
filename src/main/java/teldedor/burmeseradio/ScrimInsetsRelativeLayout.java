/*
 * RelativeLayout that keeps the most recent system window insets and, after its children are
 * drawn, covers the inset areas with a scrim drawable. The drawable comes from the shared
 * ScrimInsetsFrameLayout attributes. fitSystemWindows saves the insets and re-enables drawing, and
 * draw then paints the top, bottom, left and right bands. Insets are consumed here instead of
 * being applied as padding.
 */
package teldedor.burmeseradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrimDrawable;
	private Rect insets;
	/**
	 * Shared bounds object filled anew for each of the four bands on every draw.
	 */
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) { return; }
		// Only the first styleable attribute is read; if it is missing the scrim drawable is null
		// and draw paints nothing.
		scrimDrawable = a.getDrawable(0);
		
		a.recycle();
		
		// Drawing is disabled until insets are known, since a ViewGroup marked willNotDraw has its
		// draw skipped.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		// Top and bottom bands cover the full width and the side bands fill only the height left
		// between them. With width 1080, height 1920, left inset 0 and top inset 63, the left band
		// is empty and the top band is (0,0,1080,63).
		if (insets != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// The scroll offset is added back so the scrim stays on the window edges while the
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// top
			scrimBounds.set(0, 0, width, insets.top);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

			// bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

			// left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

			// right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
	        scrimDrawable.setBounds(scrimBounds);
	        scrimDrawable.draw(canvas);

	        canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
	     // Copies the incoming rect, applies no padding because super is not called, and consumes
	     // the insets by returning true.
	     this.insets = new Rect(insets);
	     setWillNotDraw(scrimDrawable == null);
	     postInvalidateOnAnimation();
	     
	     return true;
	 }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registers this view for the drawable's invalidations while attached, and drops the
			// registration on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback cb) {
		insetsCallback = cb;
	}

}
