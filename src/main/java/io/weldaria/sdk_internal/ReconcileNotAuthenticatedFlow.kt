/*
 * Runs a login through the shared base logic and routes each of its three outcomes. Success passes
 * every stored reconcile setting to reconcileAfterNotAuthenticated, an invalid status goes to
 * reconcileNotAuthenticatedFailed, and an error message reaches the listener as an authentication
 * failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.ReconcileListener
import java.util.UUID

/**
 * Holds the reconcile settings only so they can be handed unchanged to the post-login call.
 */
internal class ReconcileNotAuthenticatedFlow(
    private val base: WeldaRiaLogicBase,
    private val enableUiDismiss: Boolean,
    private val reconcileId: UUID,
    private val enableReceiptUi: Boolean,
    private val adminPin: String?,
    private val finishTimeOut: Long,
    private val listener: ReconcileListener,
) {
    suspend operator fun invoke() {
        // Log in first, then run the reconcile again on success
        base.login(
            onSuccess = { reconcileAfterNotAuthenticated(
                base = base,
                reconcileId = reconcileId,
                enableReceiptUi = enableReceiptUi,
                enableUiDismiss = enableUiDismiss,
                adminPin = adminPin,
                finishTimeOut = finishTimeOut,
                listener = listener,
            ) },
            onInvalidStatus = { reconcileNotAuthenticatedFailed(listener, it) },
            onError = ReconcileAuthFailedHandler(listener)::invoke,
            enableUiDismiss = enableUiDismiss,
        )
    }
}
