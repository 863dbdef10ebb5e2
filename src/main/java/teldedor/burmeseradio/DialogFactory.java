package teldedor.burmeseradio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * Builds dialog 0 of the screens: a bare indeterminate progress dialog. No screen shows it today.
 */
final class DialogFactory {
	private DialogFactory() {
	}

	static Dialog createDialog(Activity a) {
		ProgressDialog d = new ProgressDialog(a);
		d.setIndeterminate(true);
		return d;
	}

	/** Dialog 0 has nothing to refresh. */
	static void prepareDialog(Dialog d) {
	}
}
