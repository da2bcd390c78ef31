/*
 * Clients call serviceRef.get() and must handle null, which it returns once the service object has
 * been garbage collected.
 */
package com.mivorio.dev628657.app617728;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a client holding the binder does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
