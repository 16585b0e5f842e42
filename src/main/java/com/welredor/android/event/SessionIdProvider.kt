/*
 * Gives the current session id and starts a new random one after more than 30 minutes without a
 * read. It also pairs that session id with each change of user id.
 */
package com.welredor.android.event

import com.welredor.android.identify.UserIdProvider
import io.reactivex.Observable
import java.util.UUID

internal data class UserIdAndSessionId(val userId: String, val sessionId: String)

/**
 * A session ends after SESSION_TIMEOUT_MS with no activity; each read of the session id counts as
 * activity.
 */
internal class SessionIdProvider(private val userIdProvider: UserIdProvider) {

    private var sessionId = UUID.randomUUID().toString()
    private var lastActivity = System.currentTimeMillis()

    @Synchronized
    fun sessionId(): String {
        val now = System.currentTimeMillis()
        // The test is strictly greater, so a read exactly 1,800,000 ms after the last one keeps
        // the session; every read then resets the clock.
        if (now - lastActivity > SESSION_TIMEOUT_MS) sessionId = UUID.randomUUID().toString()
        lastActivity = now
        return sessionId
    }

    /**
     * Each user id emission calls sessionId(), so it counts as activity too.
     */
    fun sessionIdObservable(): Observable<UserIdAndSessionId> =
        userIdProvider.userIdObservable().map { UserIdAndSessionId(it, sessionId()) }

    private companion object {
        const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
