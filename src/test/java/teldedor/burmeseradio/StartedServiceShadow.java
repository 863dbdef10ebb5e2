package teldedor.burmeseradio;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric records bound intents among the started services; this shadow (named in
 * robolectric.properties) remembers the bound ones, so that ServiceHost hands only started
 * intents to onStartCommand.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StartedServiceShadow extends ShadowContextImpl {
	static final List<Intent> bound = new ArrayList<>();

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		bound.add(intent);
		return super.bindService(intent, connection, flags);
	}

	/** True, once, for an intent that bindService recorded. */
	static boolean wasBound(Intent intent) {
		for (int i = 0; i < bound.size(); i++) {
			if (bound.get(i) == intent) {
				bound.remove(i);
				return true;
			}
		}
		return false;
	}

	@Resetter
	public static void reset() {
		bound.clear();
	}
}
