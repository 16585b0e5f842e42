package com.welredor.android.common

import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Keeps one value as JSON under a name in the shared preferences.
 */
internal class NamedRepositoryAdapter<T>(
    private val preferences: SharedPreferences,
    private val name: String,
    private val adapter: JsonAdapter<T>
) {
    fun get(): T? = getRaw()?.let(adapter::fromJson)

    fun store(value: T) = preferences.edit().putString(name, adapter.toJson(value)).apply()

    fun getRaw(): String? = preferences.getString(name, null)
}

/**
 * Writes a Pair as a two-element JSON array; Moshi has no adapter of its own for it.
 */
internal class PairJsonAdapter<A, B>(
    private val first: JsonAdapter<A>,
    private val second: JsonAdapter<B>
) : JsonAdapter<Pair<A, B>>() {

    override fun toJson(writer: JsonWriter, value: Pair<A, B>?) {
        writer.beginArray()
        first.toJson(writer, value!!.first)
        second.toJson(writer, value.second)
        writer.endArray()
    }

    override fun fromJson(reader: JsonReader): Pair<A, B> {
        reader.beginArray()
        val value = first.fromJson(reader)!! to second.fromJson(reader)!!
        reader.endArray()
        return value
    }
}
