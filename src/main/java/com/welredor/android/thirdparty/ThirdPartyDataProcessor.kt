package com.welredor.android.thirdparty

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Third-party data (provider -> segment codes) for the script. No provider is set up for this
 * SDK, so there is nothing to fetch and the data stays empty.
 */
internal class ThirdPartyDataProcessor {
    fun process(): Completable = Completable.complete()

    fun thirdPartyDataObservable(): Observable<Map<String, List<String>>> = Observable.just(emptyMap())
}
