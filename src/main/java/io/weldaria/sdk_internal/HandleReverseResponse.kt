/*
 * Turns the result Bundle of a reversal request into exactly one outcome: a ReversalListener
 * callback, onNotAuthenticated or onPluginUpdateRequired. Flags are checked in a fixed order
 * (success, invalid arguments, non-blank server message, not authenticated, then health-check
 * codes), and each branch returns, so the earliest matching key wins when several are set.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.ReversalListener
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun handleReverseResponseBody(
    bundle: Bundle,
    listener: ReversalListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {
    if (bundle.getBoolean("isSucceed", false)) {
        val data = bundle.getString("receiptJson")

        // The receipt JSON arrives URL-encoded, so it is decoded before parsing; runCatching
        // swallows any decode or parse failure, so a missing or malformed payload still reports
        // success, with a null list.
        val listDecoded = runCatching {
            val withOutUrlEncoding =
                URLDecoder.decode(data.orEmpty(), StandardCharsets.UTF_8.name())

            Json.decodeFromString<List<TransactionReceipt>?>(withOutUrlEncoding)
        }.getOrNull()

        listener.onReversalFinished(TransactionData(listDecoded, null))
        return
    }
    if (bundle.getBoolean("invalidArgs", false)) {
        listener.onReversalFailed(ReversalFailure.GeneralFailure)
        return
    }

    bundle.getString("serverMessage", null).takeIf { !it.isNullOrBlank() }?.let {
        listener.onReversalFailed(ReversalFailure.FailureMessage(it))
        return
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated.invoke()
        return
    }
    val healthCheckErrors =
        bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

    // A missing array or an empty converted list falls back to GeneralFailure.
    if (healthCheckErrors.isNullOrEmpty()) {
        listener.onReversalFailed(ReversalFailure.GeneralFailure)
        return
    }

    // An update requirement outranks every other health-check code in the list.
    if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
        onPluginUpdateRequired.invoke()
        return
    }

    listener.onReversalFailed(ReversalFailure.InvalidStatus(healthCheckErrors))
}
