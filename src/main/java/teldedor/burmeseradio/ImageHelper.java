package teldedor.burmeseradio;

import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;

/**
 * Sets the screens' background images.
 */
final class ImageHelper {
	private ImageHelper() {
	}

	/** Shows drawable resId in v; an image that can't be loaded leaves v empty. */
	static void setImage(ImageView v, Resources r, int resId) {
		try {
			v.setImageDrawable(r.getDrawable(resId));
		} catch (Resources.NotFoundException e) {
			Log.w("ImageHelper", "no image " + resId, e);
		} catch (OutOfMemoryError e) {
			Log.w("ImageHelper", "image too large " + resId, e);
		}
	}
}
