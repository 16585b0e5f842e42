/*
 * Stores aliases in the aliases table together with their properties, which are kept as nullable
 * JSON. Aliases go in through insertAliases, and those still flagged stale come back through an
 * observed list.
 */
package com.welredor.android.identify.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.db.WelredorDatabase
import com.welredor.android.common.db.list
import com.welredor.android.common.db.long
import com.welredor.android.common.db.string
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable

internal class AliasDao(private val db: WelredorDatabase, moshi: Moshi) {

    private val propertiesAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    /**
     * Lists every alias whose stale column is 1; welredorId, tag and identity must be present, or
     * the asserts throw.
     */
    fun stalePropertyAliases(): Flowable<List<AliasEntity>> =
        db.observe(TABLE) { database ->
            database.list("SELECT * FROM aliases WHERE stale = 1", arrayOf()) {
                AliasEntity(
                    it.string("welredorId")!!, it.string("tag")!!, it.string("identity")!!,
                    it.string("properties")?.let(propertiesAdapter::fromJson), it.long("stale") != 0L
                )
            }
        }

    /** Inserts the alias or replaces the one with its tag and identity. */
    fun insertAliases(alias: AliasEntity) = db.write(TABLE) {
        // On a clash with the table's constraints, the old row is dropped and this one is written
        // in its place.
        it.insertWithOnConflict(TABLE, null, ContentValues().apply {
            put("welredorId", alias.welredorId)
            put("tag", alias.tag)
            put("identity", alias.identity)
            // Null properties stay null in the column, and stalePropertyAliases maps a null column
            // back to null rather than to an empty map.
            put("properties", alias.properties?.let(propertiesAdapter::toJson))
            put("stale", alias.stale)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private companion object {
        const val TABLE = "aliases"
    }
}
