/*
 * Stores error reports in the errors table and serves them back as Rx streams. Every write goes
 * through db.write and every read through db.observe, all keyed by the same table name. A stored
 * error starts out unreported and is listed by unpublishedErrors until setReported flips its flag.
 * countErrors counts rows by age, while dropErrors and deleteAllErrors prune rows either by age or
 * all at once.
 */
package com.welredor.android.errorreporting.db

import android.content.ContentValues
import android.database.DatabaseUtils
import com.welredor.android.common.db.WelredorDatabase
import com.welredor.android.common.db.list
import com.welredor.android.common.db.long
import com.welredor.android.common.db.string
import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.Date

internal class ErrorDao(private val db: WelredorDatabase) {

    /**
     * Lists the errors not yet reported in row id order; columns are read by name, and any
     * non-zero reported value becomes true.
     */
    fun unpublishedErrors(): Flowable<List<ErrorEntity>> =
        db.observe(TABLE) { database ->
            database.list("SELECT * FROM errors WHERE reported = 0 ORDER BY id", arrayOf()) {
                ErrorEntity(
                    it.long("id"), Date(it.long("time")), it.long("reported") != 0L, it.string("userId"),
                    it.string("domain"), it.string("url"), it.string("referrer"), it.string("errorMessage"),
                    it.string("stackTrace"), it.string("additionalDetails"), it.string("userAgent")
                )
            }
        }

    fun deleteAllErrors() = db.write(TABLE) { it.delete(TABLE, null, null) }

    /**
     * Marks the single row with this id as reported; an id with no row updates nothing.
     */
    fun setReported(id: Long) = db.write(TABLE) {
        it.update(TABLE, ContentValues().apply { put("reported", 1) }, "id = ?", arrayOf(id.toString()))
    }

    /** The number of errors stored at or after [since]; the first count is made on the subscribing thread. */
    fun countErrors(since: Date): Flowable<Int> =
        db.observe(TABLE, Schedulers.trampoline()) {
            // Compares against the epoch milliseconds that reportError stores, so since = 1,000
            // counts rows with time 1,000 and later; the long result is narrowed to Int.
            DatabaseUtils.longForQuery(it, "SELECT COUNT(*) FROM errors WHERE time >= ?", arrayOf(since.time.toString())).toInt()
        }

    /**
     * The entity's id is not put into the row; only the time, the flag and the details are
     * written.
     */
    fun reportError(error: ErrorEntity) = db.write(TABLE) {
        it.insert(TABLE, null, ContentValues().apply {
            // Time is stored as epoch milliseconds, the form that countErrors and dropErrors
            // compare with.
            put("time", error.time.time)
            put("reported", error.reported)
            put("userId", error.userId)
            put("domain", error.domain)
            put("url", error.url)
            put("referrer", error.referrer)
            put("errorMessage", error.errorMessage)
            put("stackTrace", error.stackTrace)
            put("additionalDetails", error.additionalDetails)
            put("userAgent", error.userAgent)
        })
    }

    /**
     * Deletes rows strictly older than the cutoff, so a row at exactly olderThan stays, matching
     * the inclusive bound of countErrors.
     */
    fun dropErrors(olderThan: Date) = db.write(TABLE) {
        it.delete(TABLE, "time < ?", arrayOf(olderThan.time.toString()))
    }

    private companion object {
        const val TABLE = "errors"
    }
}
