package teldedor.burmeseradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part for services under Robolectric, which runs no started service by
 * itself and binds no real binder: builds the real services, registers their binders, hands every
 * started intent to its service, runs the AsyncTasks and idles the loopers until nothing is pending.
 */
public final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	private int startId;

	public ServiceHost() {
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** Binds the given services' real binders, so that bindService hands them to the connection. */
	@SafeVarargs
	public final ServiceHost bind(Class<? extends Service>... classes) {
		for (Class<? extends Service> serviceClass : classes) {
			get(serviceClass);
		}
		return this;
	}

	/**
	 * Binds the service's real binder for bind intents with these actions. bind() registers one
	 * binder for every bindService call; a screen binding several services needs this.
	 */
	public ServiceHost bindFor(Class<? extends Service> serviceClass, String... actions) {
		Service service = get(serviceClass);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
		}
		return this;
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> serviceClass) {
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			Intent intent = new Intent(app, serviceClass);
			service = Robolectric.buildService(serviceClass, intent).create().get();
			services.put(serviceClass.getName(), service);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(intent));
		}
		return (T) service;
	}

	/** Hands the started intents to their services and runs tasks and loopers until nothing is pending. */
	public void run() {
		for (int round = 0; round < 1000; round++) {
			boolean worked = false;
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (StartedServiceShadow.wasBound(started)) {
					continue;
				}
				try {
					Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
					get(serviceClass).onStartCommand(started, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				worked = true;
			}
			Runnable task;
			while ((task = tasks.poll()) != null) {
				task.run();
				worked = true;
			}
			// idle() on a background looper waits for the message it is handling too.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				worked = true;
			}
			if (!worked) {
				return;
			}
		}
		throw new IllegalStateException("still busy after 1000 rounds");
	}
}
