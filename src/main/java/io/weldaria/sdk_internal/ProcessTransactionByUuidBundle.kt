/*
 * Handles the Bundle returned for a transaction lookup by uuid, decoding its receipt list and
 * passing it to the listener wrapped in TransactionData. Failures follow the shared order: server
 * message, then the notAuth flag, then health-check codes. Update-required goes to
 * onPluginUpdateRequired, and any other codes are reported as InvalidStatus.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun handleGetTransactionByUuidResponseBody(
    bundle: Bundle,
    listener: GetTransactionListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    if (bundle.getBoolean("isSucceed", false)) {
        // A missing or undecodable payload is reported as null data
        val data = runCatching {
            val jsonData = bundle.getString("receiptJson") ?: ""
            val decoded = URLDecoder.decode(
                jsonData,
                StandardCharsets.UTF_8.name()
            )
            // The payload is a JSON array, and every element must decode as a TransactionReceipt;
            // otherwise the whole list becomes null rather than a partial list.
            Json.decodeFromString<List<TransactionReceipt>?>(decoded)
        }.getOrNull()

        // Success is reported even when the list is null, so callers must handle a TransactionData
        // with no receipts.
        listener.onSuccess(
            TransactionData(
                data,
                null
            )
        )
        return
    }

    val serverMsg = bundle.getString("serverMessage", null)
    if (!serverMsg.isNullOrBlank()) {
        listener.onFailure(GetDataFailure.FailureMessage(serverMsg))
        return
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return
    }

    val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()
    if (healthCheckErrors.isNullOrEmpty()) {
        listener.onFailure(GetDataFailure.GeneralFailure)
        return
    }

    // UPDATED_REQUIRED anywhere in the list takes precedence, and the other codes are then not
    // reported.
    if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
        onPluginUpdateRequired()
        return
    }

    listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
}
