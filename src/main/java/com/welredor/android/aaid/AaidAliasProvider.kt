/*
 * Looks up the device advertising id once, when the provider is constructed, and stores it as this
 * provider's alias, or clears the alias when the user has limited ad tracking. The blocking lookup
 * runs on the io scheduler, so the alias only changes some time after construction. Failures that
 * just mean the id is unavailable are dropped, and any other error goes to reportError.
 */
package com.welredor.android.aaid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.welredor.android.identity.AliasProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class AaidAliasProvider(context: Context) : AliasProvider(TAG) {

    companion object {
        private const val TAG = "aaid"
    }

    init {
        Single
            .fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = {
                    if (it.isLimitAdTrackingEnabled) {
                        // A user who limits ad tracking gets no alias rather than the returned id.
                        clearAlias()
                    } else {
                        setAlias(it.id)
                    }
                },
                onError = {
                    // Expected failures when the advertising id is unavailable are not reported
                    when (it) {
                        is IOException,
                        is GooglePlayServicesNotAvailableException,
                        is GooglePlayServicesRepairableException
                        -> Unit
                        else -> reportError(it)
                    }
                }
            )
    }
}
