package com.welredor.android.identity

import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Supplies one alias under [tag]; its value may be set or cleared at any time, from any thread,
 * before or after the SDK listens. An empty value means no alias.
 */
abstract class AliasProvider(internal val tag: String) {

    private val identity = BehaviorSubject.createDefault("")

    @Volatile
    internal var errorReporter: ErrorReporter? = null

    internal fun identityObservable(): Observable<String> = identity.hide()

    protected fun setAlias(identity: String?) = this.identity.onNext(identity.orEmpty())

    protected fun clearAlias() = identity.onNext("")

    protected fun reportError(throwable: Throwable) {
        errorReporter?.report("Error in the $tag alias provider", throwable)
    }
}
