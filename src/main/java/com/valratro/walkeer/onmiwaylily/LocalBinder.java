package com.valratro.walkeer.onmiwaylily;

import android.app.Service;
import android.os.Binder;

/**
 * Binder for in-process clients; hands them the service itself.
 */
public class LocalBinder<S extends Service> extends Binder {

    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }

}
