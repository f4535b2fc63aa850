/*
 * Turns a reconciliation result Bundle into one reconcile listener outcome or one of the two
 * suspend callbacks, testing keys in a fixed order where the first match returns. On success the
 * receipt is read as URL-encoded JSON. Unlike the purchase handler, a missing or empty
 * health-check list ends as GeneralFailure before the update-required check runs.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal suspend fun handleReconcileResponseBody(
    bundle: Bundle,
    listener: ReconcileListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    if (bundle.getBoolean("isSucceed", false)) {
        // URL-decode and parse the JSON receipt; any failure yields null
        val reconciliationReceipt = try {
            // A missing receiptJson becomes empty input; decode or parse exceptions are caught, so
            // success is still reported, with a null receipt.
            val json = bundle.getString("receiptJson") ?: ""

            val dec = URLDecoder.decode(
                json,
                StandardCharsets.UTF_8.name()
            )
            Json.decodeFromString<ReconciliationReceipt?>(dec)
        } catch (e: Throwable) {
            null
        }

        listener.onReconcileFinished(reconciliationReceipt)
        return
    }

    if (bundle.getBoolean("invalidAdminPin", false)) {
        listener.onReconcileFailed(ReconcileFailure.InvalidAdminPin)
        return
    }

    // serverMessage is read twice; the non-null assertion below depends on this first read having
    // found a non-blank value.
    if (bundle.getString("serverMessage")?.isNotBlank() == true) {
        listener.onReconcileFailed(
            ReconcileFailure.FailureMessage(
                bundle.getString("serverMessage")!!
            )
        )
        return
    }

    val isSessionExpire = bundle.getBoolean("notAuth", false)
    if (isSessionExpire) {
        onNotAuthenticated()
        return
    }

    val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

    // After this point the list is non-null and non-empty, which lets the update check call
    // contains without a safe call.
    if (healthCheckErrors.isNullOrEmpty()) {
        listener.onReconcileFailed(ReconcileFailure.GeneralFailure)
        return
    }

    // If transaction failed due to invalid plugin version
    if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
        onPluginUpdateRequired()
        return
    }

    // Only lists without UPDATED_REQUIRED reach here, passed through unchanged.
    listener.onReconcileFailed(
        ReconcileFailure.InvalidStatus(
            healthCheckErrors
        )
    )
}
