/*
 * Declares the identify and set-properties calls; each answers with a single response.
 */
package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.IdentifyBody
import com.welredor.android.identify.api.model.IdentifyResponse
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface IdentifyApi {
    /**
     * Sends the current user id with the aliases; the id in the response is the one the server
     * links them to.
     */
    @POST("identify")
    fun identify(@Body body: IdentifyBody): Single<IdentifyResponse>

    /**
     * The welredorId path segment names the user; the response carries an id and the properties.
     */
    @POST("users/{welredorId}/properties")
    fun setProperties(@Path("welredorId") welredorId: String, @Body body: SetPropertiesBody): Single<SetPropertiesResponse>
}
