/*
 * Wraps a local service in a Binder that holds it only weakly, so a binder kept by a client does
 * not keep the service from being collected.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services. The reference is weak, so get() may yield null.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
