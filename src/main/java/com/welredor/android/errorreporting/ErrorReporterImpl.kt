/*
 * Stores reported errors in a local database, with a guard against reentrant reporting and a
 * per-period quota. Each report zips the user id, the configuration and a header taken from the
 * script. It then counts stored errors against a cutoff date, inserts a new row only while that
 * count is under the configured limit, and always calls dropErrors with the same cutoff
 * afterwards. The reentrancy flag is set before the chain is built and subscribed, and it is
 * cleared in finally.
 */
package com.welredor.android.errorreporting

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.logging.Logger
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.HttpException

internal class ErrorReporterImpl(
    private val configProvider: ConfigProvider,
    private val scriptProvider: ScriptProvider,
    private val dao: ErrorDao,
    private val userIdProvider: UserIdProvider,
    private val userAgentProvider: UserAgentProvider,
    private val manufacturer: String,
    private val osVersion: String,
    private val appId: String,
    private val appVersion: String,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    /**
     * Prevents error reporting in a loop.
     * There are many cases where events may be emitted by multiple sources simultaneously and each error may result in
     * an erroring call to [ErrorReporter]. This variable prevents a loop occurring where most calls to [ErrorReporter]
     * result in an error which would result in a call to [ErrorReporter] and ultimately a poorly behaved log file.
     */
    private val reportingError = AtomicBoolean()

    /**
     * The monitor is reentrant, so a nested call on the same thread still gets in; the flag below
     * is what stops such a call.
     */
    @Synchronized
    override fun report(message: String, throwable: Throwable?) {
        // Never report HttpExceptions through this method
        if (throwable is HttpException) return

        // A true flag means report is already running further up this call, for example because
        // something it called reported an error.
        if (reportingError.get()) {
            logger.e(IllegalStateException("Loop detected")) { "Error reporting loop detected" }
            return
        }

        try {
            reportingError.set(true)

            val userId = userIdProvider.userIdObservable().firstOrError()
            val config = configProvider.configuration.firstOrError()
            val scriptHeader = scriptProvider.script
                .firstOrError()
                .map {
                    SCRIPT_HEADER_REGEX.matchEntire(it).toOption()
                        .map { match -> match.groupValues[1].take(MAX_EXTRACTED_HEADER_SIZE) }
                        .getOrElse { "" }
                }
                .onErrorReturn { "" }

            // A failure from the user id or the configuration is not replaced, so it reaches the
            // onError logger and nothing is stored.
            Singles.zip(userId, config, scriptHeader)
                .flatMapCompletable { (userId, config, scriptHeader) ->
                    val date = Date(currentTimeFunc() - config.errorQuotaPeriodInSeconds * 1000L)
                    // With a period of 3600 seconds, the cutoff is the current time minus
                    // 3,600,000 ms. With a limit of 10 and a count of 10, no row is added.
                    dao.countErrors(date)
                        .firstOrError()
                        .doOnSuccess { count ->
                            if (count < config.errorQuotaLimit) {
                                val dateNow = Date(currentTimeFunc())
                                dao.reportError(
                                    ErrorEntity(
                                        0,
                                        dateNow,
                                        false,
                                        userId,
                                        "$appId ($appVersion)",
                                        "$manufacturer ($osVersion)",
                                        scriptHeader,
                                        message.take(MAX_SIZE),
                                        throwable?.stackTraceToString()?.take(MAX_SIZE),
                                        "Android SDK v1.5.12 (37)",
                                        userAgentProvider.userAgent
                                    )
                                )
                            }
                            // This runs whether or not a row was inserted, using the cutoff date
                            // rather than the current time.
                            dao.dropErrors(date)
                        }
                        .ignoreElement()
                }
                .subscribeBy(
                    onError = { logger.e(it) { "Error storing reported error" } },
                    onComplete = {}
                )
        } catch (t: Throwable) {
            // Only exceptions thrown while building or subscribing the chain land here; errors
            // emitted by the chain go to onError.
            logger.e(t) { "Error reporting error" }
        } finally {
            // Clearing the flag in finally means a thrown exception cannot leave it set and
            // silently block every later report.
            reportingError.set(false)
        }
    }

    /**
     * printStackTrace writes the full trace, including causes, into the buffer, which is then
     * decoded as UTF-8.
     */
    private fun Throwable.stackTraceToString(): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        printStackTrace(PrintStream(byteArrayOutputStream))
        return byteArrayOutputStream.toString("UTF-8")
    }

    companion object {
        private val SCRIPT_HEADER_REGEX = Regex("/\\*\\! (.*?) \\*/.*", RegexOption.DOT_MATCHES_ALL)
        const val MAX_EXTRACTED_HEADER_SIZE = 100
        /**
         * Messages and stack traces are cut to 10,240 characters, so that no row grows too large to
         * read back.
         */
        private const val MAX_SIZE = 1024 * 10 // 10KiB
    }
}
