package teldedor.burmeseradio;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets the screens' background images.
 */
final class ImageHelper {
	private ImageHelper() {
	}

	/** Shows drawable resId in v. */
	static void setImage(ImageView v, Resources r, int resId) {
		v.setImageDrawable(r.getDrawable(resId));
	}
}
