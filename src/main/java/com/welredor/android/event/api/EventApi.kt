package com.welredor.android.event.api

import com.welredor.android.engine.model.Event
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface EventApi {
    /** The user's events after [since] (epoch ms), oldest first; all of them when [since] is null. */
    @GET("users/{userId}/events")
    fun events(
        @Path("userId") userId: String,
        @Query("since") since: Long?,
        @Query("ignoreImported") ignoreImported: Boolean
    ): Single<List<Event>>

    @POST("events")
    fun postEvents(@Body events: List<Event>): Completable
}
