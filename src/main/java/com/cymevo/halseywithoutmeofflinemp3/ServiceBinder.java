/*
 * Holds one service reference, set once in the constructor; getService returns that same object on
 * every call, typed as T.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
