/*
 * Asks the server for install details in a WorkManager background job and publishes the returned
 * version and force-update flag as progress, so observers see them while the work is still
 * running.
 */
package io.weldaria.sdk_internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import io.weldaria.sdk_internal.remote.ApiResponse
import io.weldaria.sdk_internal.remote.SdkApiClient
import io.weldaria.sdk_internal.remote.ServiceApi
import io.weldaria.sdk_internal.remote.safeApiCall
import kotlinx.coroutines.delay

class UpdateWorker(
    val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {


    private val serverUrl = inputData.getString("serverUrl") ?: ""

    /**
     * The client is built once per worker instance from the serverUrl read above, so serverUrl
     * must stay declared before this field or it would not yet be set here.
     */
    private val serviceApi: ServiceApi =
        SdkApiClient(context, context.packageName, serverUrl,)

    override suspend fun doWork(): Result {

        val response = safeApiCall {
            serviceApi.getInstallUrl()
        }

        when (response) {
            is ApiResponse.Error -> {
                // Any error ends the work as failed without publishing progress, and
                // Result.failure() asks for no retry.
                return Result.failure()
            }

            is ApiResponse.Success -> {
                val version = response.items.version
                val forceUpdate = response.items.is_force_update
                // Progress data, not output data, carries the result; observers read the keys
                // "version" and "isForceUpdate".
                setProgress(
                    Data.Builder()
                        .putLong("version", version)
                        .putBoolean("isForceUpdate", forceUpdate)
                        .build()
                )
            }
        }

        // Keep the worker alive briefly so observers can read the published progress.
        delay(10 * 1000)
        return Result.success()

    }
}
