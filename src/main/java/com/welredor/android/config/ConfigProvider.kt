package com.welredor.android.config

import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.logging.Logger
import io.reactivex.Observable

/**
 * Gives the stored configuration (or the defaults) at once, then the one the server sends; it is
 * fetched once, as soon as the provider is made.
 */
internal class ConfigProvider(api: ConfigApi, preferences: SharedPreferences, moshi: Moshi, logger: Logger) {

    private val adapter = moshi.adapter(SdkConfiguration::class.java)

    val configuration: Observable<SdkConfiguration> =
        Observable
            .concat(
                Observable.fromCallable { preferences.getString(KEY, null)?.let(adapter::fromJson) ?: SdkConfiguration() },
                api.configuration()
                    .doOnSuccess { preferences.edit().putString(KEY, adapter.toJson(it)).apply() }
                    .toObservable()
                    .doOnError { logger.e(it) { "Error while fetching configuration" } }
                    .onErrorResumeNext(Observable.empty())
            )
            .distinctUntilChanged()
            .replay(1)
            .autoConnect(0)

    private companion object {
        const val KEY = "configuration"
    }
}
