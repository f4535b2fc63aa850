/*
 * Uses the same branching as the receipt handler for a reconciliation list page: the page JSON is
 * URL-decoded and parsed into a ReconciliationList, or the failure is routed elsewhere. Failures
 * are tried in order (non-blank server message, not-authenticated flag, health-check codes), and
 * each branch returns after one callback.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun handleGetReconciliationListPageResponseBody(
    bundle: Bundle,
    listener: GetReconciliationPageListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    if (bundle.getBoolean("isSucceed", false)) {
        // A missing or undecodable payload is reported as null data
        val data = runCatching {
            val jsonData = bundle.getString("reconciliationPageResultJson") ?: ""
            val decoded = URLDecoder.decode(
                jsonData,
                StandardCharsets.UTF_8.name()
            )
            // The type is nullable, so a JSON null literal yields null without throwing; with
            // default Json settings, an unknown key in the payload throws and also ends as null.
            Json.decodeFromString<ReconciliationList?>(decoded)
        }.getOrNull()
        print("got from PP : $data")
        listener.onSuccess(data)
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
    // An absent array or an empty result gives GeneralFailure; the update-required check below
    // only runs when at least one code is present.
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
