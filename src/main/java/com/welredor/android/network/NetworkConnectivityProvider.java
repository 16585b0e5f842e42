package com.welredor.android.network;

import io.reactivex.Observable;

/**
 * The connectivity status now and on every change. A Java interface, so that Kotlin callers can
 * use both getObservable() and the observable property.
 */
public interface NetworkConnectivityProvider {

    Observable<Status> getObservable();

    enum Status { NOT_CONNECTED, CONNECTED }
}
