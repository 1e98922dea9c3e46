package de.ixlavan.sophia.service;

import android.os.Binder;

/**
 * Hands a service of this process out to the clients that bind it.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
