/*
 * Retrofit endpoints under the base URL: config, parsed into SdkConfiguration, and script, read as
 * a raw body.
 */
package com.welredor.android.config.api

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET

internal interface ConfigApi {
    @GET("config")
    fun configuration(): Single<SdkConfiguration>

    @GET("script")
    fun script(): Single<ResponseBody>
}
