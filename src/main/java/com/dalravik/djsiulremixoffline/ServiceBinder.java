package com.dalravik.djsiulremixoffline;

import android.os.Binder;

/**
 * Hands a local service to the client that binds it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very object passed in, not a proxy.
     */
    public T getService() {
        return service;
    }
}
