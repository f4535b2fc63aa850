/*
 * Turns the result Bundle of a transaction-page request into a GetTransactionPageListener callback
 * or one of the two suspend callbacks. The precedence matches handleReverseResponseBody minus the
 * invalid-arguments check: success, server message, not authenticated, then health-check codes.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun handleTransactionListPageResponseBody(
    bundle: Bundle,
    listener: GetTransactionPageListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {

    if (bundle.getBoolean("isSucceed", false)) {
        val data = bundle.getString("transactionPageResultJson")

        // If the URL decode or JSON parse fails, the result becomes null and is still passed to
        // onSuccess, so success handlers must accept a null page.
        val listDecoded = runCatching {
            val withOutUrlEncoding =
                URLDecoder.decode(data.orEmpty(), StandardCharsets.UTF_8.name())

            Json.decodeFromString<TransactionBannerList?>(withOutUrlEncoding)
        }.getOrNull()
        print("got from PP : $listDecoded")
        listener.onSuccess(listDecoded)
        return
    }

    bundle.getString("serverMessage", null).takeIf { !it.isNullOrBlank() }?.let {
        listener.onFailure(GetDataFailure.FailureMessage(it))
        return
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated.invoke()
        return
    }
    val healthCheckErrors =
        bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

    // With no health-check codes to report, the fallback is GeneralFailure.
    if (healthCheckErrors.isNullOrEmpty()) {
        listener.onFailure(GetDataFailure.GeneralFailure)
        return
    }

    // UPDATED_REQUIRED takes priority over any other codes present.
    if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
        onPluginUpdateRequired.invoke()
        return
    }

    listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
}
