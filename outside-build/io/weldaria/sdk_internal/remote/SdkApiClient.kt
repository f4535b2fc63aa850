/*
 * Builds a Retrofit ServiceApi for a given server URL on an OkHttp client. The client adds request
 * headers, limits connections to TLS 1.2 with a fixed cipher list, applies timeouts and reuses one
 * disk cache. Calls are synchronized, so the shared cache is created at most once even under
 * concurrent calls. Every call otherwise makes new Json, interceptor and client objects.
 */
package io.weldaria.sdk_internal.remote

import android.content.Context
import android.util.Log
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

internal object SdkApiClient {

    /**
     * These values are in seconds and become Long when passed to the OkHttp builder.
     */
    private const val CONNECT_TIMEOUT_IN_SECONDS = 10
    private const val READ_TIMEOUT_IN_SECONDS = 60
    private const val WRITE_TIMEOUT_IN_SECONDS = 60

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the most the cache may hold.
     */
    private const val CACHE_SIZE_BYTES = 10 * 1024 * 1024L


    /**
     * The one cache on the HttpCache directory: OkHttp allows a single open Cache per directory.
     */
    private var httpCache: Cache? = null

    /**
     * Each call builds a new client and interceptor chain; all of them share httpCache.
     */
    @Synchronized
    operator fun invoke(
        context: Context,
        packageName: String,
        serverUrl: String
    ): ServiceApi {

        // ignoreUnknownKeys stops extra fields from the server from failing decoding.
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }

        // Runs on every request: it copies the request, adds headers, then sends the copy on down
        // the chain.
        val headerInterceptor = Interceptor {
            val requestBuilder = it.request().newBuilder()

            // Only send the package header when the name holds safe characters
            if(Regex("[a-zA-Z0-9._-]+").matches(packageName)){
                requestBuilder.addHeader("package", packageName)
            }

            // addHeader appends rather than replaces, so a name already on the request is sent
            // twice.
            requestBuilder.addHeader("Content-Type", "application/json")
            requestBuilder.addHeader("sdk-version",  "92" )
            val request = requestBuilder.build()
            it.proceed(request)
        }

        val httpCacheDirectory = File(context.cacheDir.absolutePath, "HttpCache")
        // The first call's context fixes the directory, and later calls reuse that Cache.
        val cache = httpCache ?: Cache(httpCacheDirectory, CACHE_SIZE_BYTES).also { httpCache = it }

        val spec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
            ).build()

        val loggingInterceptor = HttpLoggingInterceptor{
            Log.i("Network", it)
        }.apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        // Only this one spec is allowed, so plain-HTTP URLs fail on this client.
        val httpClient = OkHttpClient.Builder().connectionSpecs(listOf(spec))
            .readTimeout(READ_TIMEOUT_IN_SECONDS.toLong(), TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_IN_SECONDS.toLong(), TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT_IN_SECONDS.toLong(), TimeUnit.SECONDS)
            .cache(cache)
            .addInterceptor(headerInterceptor)


        // baseUrl throws if serverUrl is not a valid HTTP URL or its path does not end in '/'.
        val retrofitClient = Retrofit.Builder().baseUrl(serverUrl)
            .client(httpClient.build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()


        return retrofitClient.create(ServiceApi::class.java)
    }

}
