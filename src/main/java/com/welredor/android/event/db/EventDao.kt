/*
 * Stores events in the events table with two flags, processed and published, and returns them as
 * lists ordered by time. Writes go through db.write and the observed reads through db.observe,
 * keyed by the same table name, while processedEventsForUser reads only once. Properties are kept
 * as a JSON string through one Moshi adapter: insertEvents writes it and entity parses it back.
 */
package com.welredor.android.event.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.db.WelredorDatabase
import com.welredor.android.common.db.list
import com.welredor.android.common.db.long
import com.welredor.android.common.db.string
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class EventDao(private val db: WelredorDatabase, moshi: Moshi) {

    /**
     * The map type is built at run time because generics are erased; the same adapter both encodes
     * and decodes properties.
     */
    private val propertiesAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    /**
     * Inserts or replaces the events, then keeps only the newest [maxEvents] of those both
     * processed and published.
     */
    fun insertEvents(maxEvents: Int, vararg events: EventEntity) = db.write(TABLE) { database ->
        events.forEach { event ->
            database.insertWithOnConflict(TABLE, null, ContentValues().apply {
                put("id", event.id)
                put("userId", event.userId)
                put("sessionId", event.sessionId)
                put("viewId", event.viewId)
                put("name", event.name)
                put("time", event.time)
                put("properties", propertiesAdapter.toJson(event.properties))
                // Booleans go into the processed and published columns, which the queries compare
                // with 1 and 0.
                put("processed", event.processed)
                put("published", event.published)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Runs after the inserts within the same write, so new rows count toward the cap, and rows
        // missing either flag are never pruned. With maxEvents 2 and fully flagged rows at times
        // 1, 2 and 3, the row at time 1 is deleted.
        database.execSQL(
            "DELETE FROM events WHERE processed = 1 AND published = 1 AND id NOT IN " +
                "(SELECT id FROM events WHERE processed = 1 AND published = 1 ORDER BY time DESC LIMIT ?)",
            arrayOf<Any>(maxEvents)
        )
    }

    /**
     * Reads once on subscription from the readable database, oldest first.
     */
    fun processedEventsForUser(userId: String): Single<List<EventEntity>> =
        Single.fromCallable { db.readableDatabase.events("processed = 1 AND userId = ?", userId) }

    /**
     * The caller's scheduler is passed on to observe; EventProcessor passes in the engine
     * scheduler.
     */
    fun unprocessedEvents(scheduler: Scheduler): Flowable<List<EventEntity>> =
        db.observe(TABLE, scheduler) { it.events("processed = 0") }

    fun unpublishedEvents(): Flowable<List<EventEntity>> =
        db.observe(TABLE, Schedulers.io()) { it.events("published = 0") }

    fun setProcessed(ids: List<String>) = set("processed", ids)

    fun setPublished(ids: List<String>) = set("published", ids)

    /**
     * Updates one row per id inside a single write; ids with no row are passed over.
     */
    private fun set(flag: String, ids: List<String>) = db.write(TABLE) { database ->
        ids.forEach { database.update(TABLE, ContentValues().apply { put(flag, true) }, "id = ?", arrayOf(it)) }
    }

    /**
     * Orders by time and then by rowid to settle ties. The where text is spliced into the SQL,
     * while the values go in as bound arguments.
     */
    private fun SQLiteDatabase.events(where: String, vararg args: String) =
        list("SELECT * FROM events WHERE $where ORDER BY time, rowid", arrayOf(*args), ::entity)

    /**
     * The non-null asserts throw if a row lacks id, userId, name or properties, or if its
     * properties decode to null.
     */
    private fun entity(cursor: Cursor) = EventEntity(
        cursor.string("id")!!, cursor.string("userId")!!, cursor.string("sessionId"), cursor.string("viewId"),
        cursor.string("name")!!, cursor.long("time"), propertiesAdapter.fromJson(cursor.string("properties")!!)!!,
        cursor.long("processed") != 0L, cursor.long("published") != 0L
    )

    private companion object {
        const val TABLE = "events"
    }
}
