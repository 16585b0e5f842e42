package com.welredor.android.event

import android.content.SharedPreferences

/**
 * The time (epoch ms) of the newest event fetched for each user.
 */
internal class LatestEventTimeRepository(private val preferences: SharedPreferences) {

    fun latestEventTime(userId: String): Long? =
        preferences.getLong(KEY + userId, -1).takeIf { it >= 0 }

    /** A null time (nothing fetched) keeps the time stored before. */
    fun setLatestEventTime(userId: String, time: Long?) {
        if (time != null) preferences.edit().putLong(KEY + userId, time).apply()
    }

    private companion object {
        const val KEY = "latestEventTime."
    }
}
