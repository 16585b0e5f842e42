package com.welredor.android.identify

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID

/**
 * The current user id: made on the first start and kept, then the one identify returns.
 */
internal class UserIdProvider(private val preferences: SharedPreferences) {

    private val userId = BehaviorSubject.createDefault(
        preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also(::store)
    )

    fun userIdObservable(): Observable<String> = userId.distinctUntilChanged()

    fun currentUserId(): String = userId.value!!

    fun setUserId(id: String) {
        store(id)
        userId.onNext(id)
    }

    private fun store(id: String) = preferences.edit().putString(KEY, id).apply()

    private companion object {
        const val KEY = "userId"
    }
}
