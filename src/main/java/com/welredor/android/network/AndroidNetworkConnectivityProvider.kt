/*
 * Turns the platform's connectivity into a stream of CONNECTED and NOT_CONNECTED values. It starts
 * with the state at subscription, then follows the default network's callbacks.
 */
package com.welredor.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.welredor.android.network.NetworkConnectivityProvider.Status
import io.reactivex.Observable

internal class AndroidNetworkConnectivityProvider(context: Context) : NetworkConnectivityProvider {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Reads whether the active network is connected; no active network gives NOT_CONNECTED.
     */
    @Suppress("DEPRECATION")
    private fun status() =
        if (connectivityManager.activeNetworkInfo?.isConnected == true) Status.CONNECTED else Status.NOT_CONNECTED

    override fun getObservable(): Observable<Status> =
        Observable.create<Status> { emitter ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = emitter.onNext(Status.CONNECTED)
                // Losing one network rechecks the state instead of assuming NOT_CONNECTED, because
                // another network may still be active.
                override fun onLost(network: Network) = emitter.onNext(status())
            }
            // The current state is emitted before registering, and the callback is unregistered on
            // dispose; distinctUntilChanged drops repeats such as two onAvailable calls in a row.
            emitter.onNext(status())
            connectivityManager.registerDefaultNetworkCallback(callback)
            emitter.setCancellable { connectivityManager.unregisterNetworkCallback(callback) }
        }.distinctUntilChanged()
}
