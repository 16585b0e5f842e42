package com.welredor.android.engine

import android.content.SharedPreferences
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.logging.Logger
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * The workspace's script: the stored one first, if any, then the server's, fetched now and every
 * REFRESH_MINUTES; a script is emitted only when it differs from the one before.
 */
internal class ScriptProvider(api: ConfigApi, preferences: SharedPreferences, logger: Logger) {

    val script: Observable<String> =
        Observable
            .concat(
                Observable.defer { Observable.fromIterable(listOfNotNull(preferences.getString(KEY, null))) },
                Observable.interval(0, REFRESH_MINUTES, TimeUnit.MINUTES).flatMapMaybe {
                    api.script()
                        .map { it.string() }
                        .doOnSuccess { preferences.edit().putString(KEY, it).apply() }
                        .toMaybe()
                        .doOnError { logger.e(it) { "Error while fetching script" } }
                        .onErrorComplete()
                }
            )
            .distinctUntilChanged()
            .replay(1)
            .refCount()

    private companion object {
        const val KEY = "script"
        const val REFRESH_MINUTES = 15L
    }
}
