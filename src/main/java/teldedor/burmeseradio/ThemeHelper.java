package teldedor.burmeseradio;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks up the drawables a screen's look is built from, by name.
 */
class ThemeHelper {

	/** The drawable named key in this package, or null when there is none. */
	Drawable resolve(Context c, String key) {
		int id = c.getResources().getIdentifier(key, "drawable", c.getPackageName());
		return id == 0 ? null : c.getResources().getDrawable(id);
	}
}
