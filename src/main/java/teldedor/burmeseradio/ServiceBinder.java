package teldedor.burmeseradio;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients; it gives them the bound service itself.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        super();
        this.service = service;
    }

    public Service getService() {
        return this.service;
    }
}
