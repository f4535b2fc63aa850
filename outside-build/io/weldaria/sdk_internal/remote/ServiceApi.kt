/*
 * Declares the Retrofit endpoint that fetches install URL data and decodes it into
 * ResponseInstallUrlDto.
 */
package io.weldaria.sdk_internal.remote

import io.weldaria.sdk_internal.data.ResponseInstallUrlDto
import retrofit2.http.GET

internal interface ServiceApi {

    @GET("install/url")
    suspend fun getInstallUrl(): ResponseInstallUrlDto

}
