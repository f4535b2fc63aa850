/*
 * Turns the result Bundle of a reconciliation-receipt request into a single callback: a decoded
 * receipt on success, otherwise the first failure that matches. Checks run in a fixed order
 * (success flag, server message, not-authenticated flag, health-check codes), and each branch
 * returns, so exactly one of the listener or the two suspend callbacks is invoked.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun handleGetReconcileResponseBody(
    bundle: Bundle,
    listener: GetReconcileListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    if (bundle.getBoolean("isSucceed", false)) {
        // A missing or undecodable payload is reported as null data
        val data = runCatching {
            val jsonData = bundle.getString("receiptJson") ?: ""
            // URLDecoder also turns '+' into a space, and a malformed % escape throws, which
            // runCatching turns into null.
            val decoded = URLDecoder.decode(
                jsonData,
                StandardCharsets.UTF_8.name()
            )
            Json.decodeFromString<ReconciliationReceipt?>(decoded)
        }.getOrNull()
        listener.onSuccess(data)
        return
    }

    // A non-blank message wins over the notAuth flag, so a bundle carrying both never reaches
    // onNotAuthenticated.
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
    if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
        onPluginUpdateRequired()
        return
    }

    listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
}
