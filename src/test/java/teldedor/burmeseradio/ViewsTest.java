/*
 * Checks two custom views built from attribute sets on an unstarted Activity under native
 * graphics: ScrimInsetsFrameLayout paints its insetForeground color only over the inset edges,
 * SlidingPanel reads its duration attribute, and SlidingPanel$SavedState parcels its int. drawn
 * paints a view over white on a 100x100 bitmap, so any pixel the view leaves alone reads WHITE.
 */
package teldedor.burmeseradio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	@Test
	public void scrimIsPaintedOverTheInsetsOnceTheyAreGiven() {
		// The foreground color is opaque red.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
		layout.layout(0, 0, 100, 100);
		// Before any insets are given, nothing is painted over the top edge.
		assertEquals(Color.WHITE, drawn(layout).getPixel(50, 5));

		// Left 10, top 20, right 0, bottom 30 on 100x100: y=5 lies in the top band, y=85 in the
		// bottom band from y=70, x=5 in the left band, while the zero right inset leaves x=95
		// white.
		layout.fitSystemWindows(new Rect(10, 20, 0, 30));
		Bitmap bitmap = drawn(layout);
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.RED, bitmap.getPixel(50, 85));
		assertEquals(Color.RED, bitmap.getPixel(5, 50));
		assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
		assertEquals(Color.WHITE, bitmap.getPixel(95, 50));
	}

	@Test
	public void savedStateComesBackFromAParcel() throws Exception {
		Parcel parcel = Parcel.obtain();
		// Writes the parcel in the order the creator reads it: the super state first, then the
		// int.
		new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
		parcel.writeInt(42);
		parcel.setDataPosition(0);
		SlidingPanel$SavedState state = (SlidingPanel$SavedState) SlidingPanel$SavedState.CREATOR.createFromParcel(parcel);
		assertEquals(42, state.savedValue);

		Parcel out = Parcel.obtain();
		state.writeToParcel(out, 0);
		out.setDataPosition(0);
		// Written back out and read again, the value survives a second round trip.
		assertEquals(42, ((SlidingPanel$SavedState) SlidingPanel$SavedState.CREATOR.createFromParcel(out)).savedValue);
	}

	@Test
	public void slidingPanelTakesItsDurationFromTheLayout() throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
		assertEquals(750, duration(new SlidingPanel(activity, attrs)));
		// With no duration attribute, the panel falls back to 300.
		assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
	}

	private static Bitmap drawn(View view) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	private static int duration(SlidingPanel panel) throws Exception {
		// Read through reflection, as the test uses no getter for the field.
		Field field = SlidingPanel.class.getDeclaredField("duration");
		field.setAccessible(true);
		return field.getInt(panel);
	}
}
