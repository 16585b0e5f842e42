/*
 * Owns the SQLite schema and a change stream. write runs a block on the writable database and then
 * publishes the name of the table it changed, and observe reads a table again each time that name
 * arrives. list and the Cursor helpers turn query rows into values.
 */
package com.welredor.android.common.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * The SDK's tables: events, errors and aliases.
 */
internal class WelredorDatabase(context: Context) : SQLiteOpenHelper(context, "welredor.db", null, 1) {

    /**
     * The stream has no replay, so observers see only writes made after they subscribe, and
     * observe adds the first read itself. It is serialized so that writes on several threads can
     * emit.
     */
    private val changes = PublishSubject.create<String>().toSerialized()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (id TEXT PRIMARY KEY, userId TEXT NOT NULL, sessionId TEXT, viewId TEXT, " +
                "name TEXT NOT NULL, time INTEGER NOT NULL, properties TEXT NOT NULL, " +
                "processed INTEGER NOT NULL, published INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE errors (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, " +
                "reported INTEGER NOT NULL, userId TEXT, domain TEXT, url TEXT, referrer TEXT, errorMessage TEXT, " +
                "stackTrace TEXT, additionalDetails TEXT, userAgent TEXT)"
        )
        db.execSQL(
            "CREATE TABLE aliases (tag TEXT NOT NULL, identity TEXT NOT NULL, welredorId TEXT NOT NULL, " +
                "properties TEXT, stale INTEGER NOT NULL, PRIMARY KEY (tag, identity))"
        )
    }

    /**
     * At schema version 1 an upgrade has nothing to do.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Reads now and again after each change to the table, on the given scheduler; a change made
     * while a read is waiting is covered by that read, and an unchanged result is not emitted again.
     */
    fun <T : Any> observe(
        table: String,
        scheduler: Scheduler = Schedulers.io(),
        read: (SQLiteDatabase) -> T
    ): Flowable<T> =
        changes
            .filter { it == table }
            .startWith(table)
            .toFlowable(BackpressureStrategy.LATEST)
            .observeOn(scheduler, false, 1)
            .map { read(readableDatabase) }
            .distinctUntilChanged()

    /**
     * Observers are told only after block returns; if it throws, no change is published.
     */
    fun write(table: String, block: (SQLiteDatabase) -> Unit) {
        block(writableDatabase)
        changes.onNext(table)
    }
}

/**
 * use closes the cursor even when row throws, and rows are mapped in order until moveToNext
 * returns false.
 */
internal fun <T> SQLiteDatabase.list(sql: String, args: Array<String>, row: (Cursor) -> T): List<T> =
    rawQuery(sql, args).use { cursor -> generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList() }

/**
 * A column name missing from the result throws IllegalArgumentException.
 */
internal fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))

internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
