/*
 * Turns result Bundles from another component into SDK callbacks by URL-decoding JSON payloads,
 * mapping integer health-check codes to StatusCheckError values, and sending each outcome to a
 * listener or to caller-supplied lambdas. Every handler checks the bundle keys in a fixed order,
 * and the first branch that matches is the only one reported. Most handlers decode on
 * Dispatchers.IO and switch to Dispatchers.Main only for listener-facing calls, so
 * onNotAuthenticated and onPluginUpdateRequired run in whatever context the handler is in at that
 * point. Each decoder catches any Throwable and returns null, so a malformed payload reaches
 * listeners as null data instead of an exception.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Converts each code through HealthCheckTypes.valueOf, drops None, and returns null instead of an
 * empty list. For example, codes that resolve to None and NfcDisable give a one-element list
 * holding NFC_DISABLED, and codes that all resolve to None give null. The when has no else branch
 * and is used as a value, so it must stay exhaustive, and any new HealthCheckTypes entry needs a
 * mapping here.
 */
fun IntArray.getHealthCheckErrors(): List<StatusCheckError>? =
    this.toList().mapNotNull {
        when (HealthCheckTypes.valueOf(it)) {
            HealthCheckTypes.None -> null
            HealthCheckTypes.BaseLineFailed -> StatusCheckError.UNSUPPORTED_DEVICE
            HealthCheckTypes.AppUpdateRequired -> StatusCheckError.UPDATED_REQUIRED
            HealthCheckTypes.TerminalUpdating -> StatusCheckError.TERMINAL_UPDATING
            HealthCheckTypes.TerminalReconciling -> StatusCheckError.TERMINAL_RECONCILING
            HealthCheckTypes.NfcDisable -> StatusCheckError.NFC_DISABLED
            HealthCheckTypes.NfcNotFound -> StatusCheckError.NFC_NOT_FOUND
            HealthCheckTypes.LocationMissing -> StatusCheckError.LOCATION_MISSING
            HealthCheckTypes.NoConnectivity -> StatusCheckError.CONNECTIVITY_UNAVAILABLE
            HealthCheckTypes.NotSecure -> StatusCheckError.NOT_SECURE
            HealthCheckTypes.DeveloperModeOn -> StatusCheckError.DEV_MODE_ON
            HealthCheckTypes.LocationPermissionMissing -> StatusCheckError.LOCATION_PERMISSION_MISSING
            HealthCheckTypes.VpnDetected -> StatusCheckError.VPN_DETECTED
            HealthCheckTypes.OperationNotSupported -> StatusCheckError.OPERATION_NOT_SUPPORTED
        }
    }.takeIf { it.isNotEmpty() }


/**
 * Reads the payload under "receiptJson", URL-decodes it as UTF-8 and parses it as a JSON array of
 * receipts. A missing key yields an empty string, which fails parsing, so the result is null.
 */
fun Bundle.getTransactionReceiptsData(): List<TransactionReceipt>? {
    try {
        val transactionReceiptJson = this.getString("receiptJson", "") ?: ""
        // URLDecoder turns '+' into spaces and %XX escapes into bytes, and it throws on a
        // malformed escape; that exception ends up in the catch below.
        val decodedJson = URLDecoder.decode(transactionReceiptJson, StandardCharsets.UTF_8.name())
        return Json.decodeFromString<List<TransactionReceipt>>(decodedJson)
    } catch (_: Throwable) {
        return null
    }
}

/**
 * Uses the same "receiptJson" key as the receipt decoders but parses a single Session.
 * handleSessionResponse picks between the two according to the "isTransactionObject" flag.
 */
fun Bundle.getSessionData(): Session? {
    try {
        val sessionJson = this.getString("receiptJson", "") ?: ""
        val decodedJson = URLDecoder.decode(sessionJson, StandardCharsets.UTF_8.name())
        return Json.decodeFromString<Session>(decodedJson)
    } catch (_: Throwable) {
        return null
    }
}

/**
 * Used by both reconcile handlers. It runs inside their IO blocks, so the decoding stays off the
 * main thread.
 */
private fun Bundle.decodeReconciliationReceipt(): ReconciliationReceipt? {
    return try {
        // The one-argument getString returns null for a missing key, and the elvis turns that into
        // an empty string, which then fails parsing and gives null.
        val reconciliationJson = this.getString("receiptJson") ?: ""
        val decodedJson = URLDecoder.decode(reconciliationJson, StandardCharsets.UTF_8.name())
        Json.decodeFromString<ReconciliationReceipt>(decodedJson)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Same decoding as getTransactionReceiptsData, kept private for the lookup and reversal handlers.
 * The result is wrapped in TransactionData by the callers.
 */
private fun Bundle.decodeTransactionReceipts(): List<TransactionReceipt>? {
    return try {
        val transactionReceiptJson = this.getString("receiptJson") ?: ""
        val decodedJson = URLDecoder.decode(transactionReceiptJson, StandardCharsets.UTF_8.name())
        Json.decodeFromString<List<TransactionReceipt>>(decodedJson)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Page results use their own key, "reconciliationPageResultJson", not "receiptJson".
 */
private fun Bundle.decodeReconciliationList(): ReconciliationList? {
    return try {
        val reconciliationListJson = this.getString("reconciliationPageResultJson") ?: ""
        val decodedJson = URLDecoder.decode(reconciliationListJson, StandardCharsets.UTF_8.name())
        Json.decodeFromString<ReconciliationList>(decodedJson)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Reads "transactionPageResultJson" and parses it as one TransactionBannerList object, not as a
 * list.
 */
private fun Bundle.decodeTransactionBannerList(): TransactionBannerList? {
    return try {
        val transactionListJson = this.getString("transactionPageResultJson") ?: ""
        val decodedJson = URLDecoder.decode(transactionListJson, StandardCharsets.UTF_8.name())
        Json.decodeFromString<TransactionBannerList>(decodedJson)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Runs entirely on Main. A success flag takes priority. Otherwise, health errors are checked
 * before the server message, and UPDATED_REQUIRED overrides all other health errors.
 */
suspend fun handleLoginResponse(
    bundle: Bundle,
    onSuccess: suspend (sessionID: String) -> Unit,
    onInvalidStatus: suspend (errors: List<StatusCheckError>) -> Unit,
    onError: suspend (message: String) -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    withContext(Dispatchers.Main) {
        val isLoginSucceed = bundle.getBoolean("isLoginSucceed", false)
        val loginSessionUuid = bundle.getString("loginSessionUuid", null)

        if (isLoginSucceed) {
            // Success requires "loginSessionUuid" to be present; if it is absent the non-null
            // assertion throws.
            onSuccess(loginSessionUuid!!)
        } else {
            val healthCheckErrors = bundle.getIntArray("healthCheckErrors")
                ?.getHealthCheckErrors()

            if (healthCheckErrors != null) {
                // For example, [NFC_DISABLED, UPDATED_REQUIRED] calls only onPluginUpdateRequired,
                // and the NFC error is not reported.
                if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
                    onPluginUpdateRequired()
                } else {
                    onInvalidStatus(healthCheckErrors)
                }
            } else {
                // When the bundle carries neither health errors nor a message, onError receives an
                // empty string.
                val serverMessage = bundle.getString("serverMessage", "") ?: ""
                onError(serverMessage)
            }
        }
    }
}

/**
 * Only switches to Main and delegates. Note that the listener moves from the last argument here to
 * the second argument of handlePurchaseOnMain.
 */
suspend fun handlePurchaseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: PurchaseListener
) {
    withContext(Dispatchers.Main) {
        handlePurchaseOnMain(
            bundle,
            listener,
            onNotAuthenticated,
            onPluginUpdateRequired
        )
    }
}

suspend fun handleRefundResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: RefundListener
) {
    // Same pattern as the purchase handler, with the delegate receiving the listener second.
    withContext(Dispatchers.Main) {
        handleRefundOnMain(
            bundle,
            listener,
            onNotAuthenticated,
            onPluginUpdateRequired
        )
    }
}

/**
 * Checks in this order: isSucceed, invalidAdminPin, a non-blank serverMessage, notAuth, then
 * health errors. Only the reconcile handler checks an admin-pin flag.
 */
suspend fun handleReconcileResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: ReconcileListener
) {
    withContext(Dispatchers.IO) {
        // When isSucceed is true, every later flag is ignored, even if the bundle also sets them.
        val isSucceed = bundle.getBoolean("isSucceed", false)

        if (isSucceed) {
            // data is null if the payload is missing or malformed, and reconcileSucceeded receives
            // that null.
            val data = bundle.decodeReconciliationReceipt()
            withContext(Dispatchers.Main) {
                reconcileSucceeded(listener, data)
            }
            return@withContext
        }

        if (bundle.getBoolean("invalidAdminPin", false)) {
            withContext(Dispatchers.Main) { reconcileInvalidAdminPin(listener) }
            return@withContext
        }

        val serverMessage = bundle.getString("serverMessage", null)
        // A blank or whitespace-only message counts as no message, so control falls through to the
        // later checks.
        if (!serverMessage.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                reconcileServerMessage(listener, serverMessage)
            }
            return@withContext
        }

        val isSessionExpire = bundle.getBoolean("notAuth", false)
        if (isSessionExpire) {
            // Called while still on Dispatchers.IO, not on Main.
            onNotAuthenticated()
            return@withContext
        }

        val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

        // Covers both a missing array and an array containing only None codes; either case ends as
        // an unknown failure.
        if (healthCheckErrors.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                reconcileUnknownFailure(listener)
            }
            return@withContext
        }

        // Update-required is checked only after the empty case, and it takes precedence over
        // reporting the other health errors.
        if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }

        withContext(Dispatchers.Main) {
            reconcileHealthErrors(listener, healthCheckErrors)
        }
    }
}

/**
 * Same order as handleReconcileResponse but without the admin-pin check. The listener is the first
 * parameter here.
 */
suspend fun handleGetReconcileResponse(
    listener: GetReconcileListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {
    withContext(Dispatchers.IO) {
        if (bundle.getBoolean("isSucceed", false)) {
            val data = bundle.decodeReconciliationReceipt()
            withContext(Dispatchers.Main) { getReconcileSucceeded(listener, data) }
            return@withContext
        }

        // The labelled return exits the whole withContext block, not just the let lambda, so a
        // delivered message stops all later checks.
        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            withContext(Dispatchers.Main) { getReconcileServerMessage(listener, it) }
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

        if (healthCheckErrors.isNullOrEmpty()) {
            withContext(Dispatchers.Main) { getReconcileUnknownFailure(listener) }
            return@withContext
        }

        if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }

        withContext(Dispatchers.Main) {
            getReconcileHealthErrors(listener, healthCheckErrors)
        }
    }
}

/**
 * The decoded receipts become the first TransactionData argument, with null as the second. A
 * failed decode passes TransactionData holding null.
 */
suspend fun handleGetTransactionByUuidResponse(
    listener: GetTransactionListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {
    withContext(Dispatchers.IO) {
        // Success is decided by the flag alone; decode failure does not turn it into an error
        // callback.
        if (bundle.getBoolean("isSucceed", false)) {
            val data = TransactionData(bundle.decodeTransactionReceipts(), null)
            withContext(Dispatchers.Main) { getTransactionSucceeded(listener, data) }
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            withContext(Dispatchers.Main) { getTransactionServerMessage(listener, it) }
            return@withContext
        }

        // A notAuth flag with a non-blank message never reaches this branch, because the message
        // is reported first.
        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

        if (healthCheckErrors.isNullOrEmpty()) {
            withContext(Dispatchers.Main) { getTransactionUnknownFailure(listener) }
            return@withContext
        }

        if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }

        withContext(Dispatchers.Main) {
            getTransactionHealthErrors(listener, healthCheckErrors)
        }
    }
}

/**
 * Decodes a ReconciliationList page on IO and follows the same failure order as the other lookup
 * handlers.
 */
suspend fun handleGetReconciliationListPageResponse(
    listener: GetReconciliationPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {
    withContext(Dispatchers.IO) {
        if (bundle.getBoolean("isSucceed", false)) {
            val data = bundle.decodeReconciliationList()
            // print writes to standard output, which is a separate stream from the Android log.
            print("got from PP : ${data}")
            withContext(Dispatchers.Main) {
                reconciliationPageSucceeded(listener, data)
            }
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            withContext(Dispatchers.Main) {
                reconciliationPageServerMessage(listener, it)
            }
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

        // An absent array and an array of only None codes both end in
        // reconciliationPageUnknownFailure.
        if (healthCheckErrors.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                reconciliationPageUnknownFailure(listener)
            }
            return@withContext
        }

        if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }

        withContext(Dispatchers.Main) {
            reconciliationPageHealthErrors(listener, healthCheckErrors)
        }
    }
}

/**
 * Same flow as the reconciliation page handler, with TransactionBannerList as the success payload.
 */
suspend fun handleTransactionListPageResponse(
    listener: GetTransactionPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {
    withContext(Dispatchers.IO) {
        if (bundle.getBoolean("isSucceed", false)) {
            val data = bundle.decodeTransactionBannerList()
            // The decoded page, or null, is printed before it is delivered.
            print("got from PP : ${data}")
            withContext(Dispatchers.Main) {
                transactionPageSucceeded(listener, data)
            }
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            withContext(Dispatchers.Main) {
                transactionPageServerMessage(listener, it)
            }
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

        if (healthCheckErrors.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                transactionPageUnknownFailure(listener)
            }
            return@withContext
        }

        if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }

        withContext(Dispatchers.Main) {
            transactionPageHealthErrors(listener, healthCheckErrors)
        }
    }
}


/**
 * Receipts are decoded before the success flag is read, so parsing runs on every response, but
 * data is used only on success.
 */
suspend fun handleReverseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: ReversalListener
) {
    withContext(Dispatchers.IO) {
        val data = TransactionData(bundle.decodeTransactionReceipts(), null)
        val isReverseSucceed = bundle.getBoolean("isSucceed", false)

        if (isReverseSucceed) {
            withContext(Dispatchers.Main) { reverseSucceeded(listener, data) }
            return@withContext
        }

        // invalidArgs is checked before serverMessage, so a bundle carrying both reports only the
        // invalid-arguments case.
        if (bundle.getBoolean("invalidArgs", false)) {
            withContext(Dispatchers.Main) { reverseInvalidArgs(listener) }
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            withContext(Dispatchers.Main) { reverseServerMessage(listener, it) }
            return@withContext
        }

        // Reached only when there is no success flag, no invalidArgs flag and no non-blank
        // message.
        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()
        if (healthCheckErrors.isNullOrEmpty()) {
            withContext(Dispatchers.Main) { reverseUnknownFailure(listener) }
            return@withContext
        }

        if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }

        withContext(Dispatchers.Main) {
            reverseHealthErrors(listener, healthCheckErrors)
        }
    }
}
/**
 * Runs on Main. If both flags are set, success wins. onSuccess finishes before the listener hears
 * onLogoutCompleted.
 */
suspend fun handleLogoutResponse(
    onSuccess: suspend () -> Unit,
    bundle: Bundle,
    listener: LogoutListener,
) {
    withContext(Dispatchers.Main) {
        val isLogoutSucceed = bundle.getBoolean("isLoggedOutSucceed", false)
        val isAlreadyLoggedOut = bundle.getBoolean("notLoggedIn", false)
        if (isLogoutSucceed) {
            onSuccess()
            listener.onLogoutCompleted()
        } else if (isAlreadyLoggedOut) {
            // "notLoggedIn" maps to AlreadyLoggedOut; any other non-success outcome becomes
            // GeneralFailure.
            listener.onLogoutFailed(LogoutFailure.AlreadyLoggedOut)
        } else {
            listener.onLogoutFailed(LogoutFailure.GeneralFailure)
        }
    }
}

/**
 * A transaction payload opens the session. Otherwise a "closed" status closes it, and any other
 * status goes through notAuth and the health-error checks. Unlike the IO handlers, every branch
 * here, including onNotAuthenticated, runs on Main.
 */
suspend fun handleSessionResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: SessionListener
) {
    withContext(Dispatchers.Main) {
        // The one-argument getBoolean defaults to false, so a missing flag is treated as a session
        // payload.
        val isSessionTransaction = bundle.getBoolean("isTransactionObject")
        if (isSessionTransaction) {
            val data = TransactionData(bundle.getTransactionReceiptsData(), null)
            listener.onSessionOpen(data)
        } else {
            val sessionState = bundle.getString("status", null)
            // Decoded before the status check, so the failure branches decode a Session they never
            // use.
            val session = bundle.getSessionData()
            // The comparison is exact and case-sensitive; any other value, or null, goes to the
            // failure path.
            if (sessionState == "closed") {
                // The listener can receive null when the "receiptJson" payload is missing or
                // cannot be parsed as a Session.
                listener.onSessionClosed(session)
            } else {
                val isSessionExpire = bundle.getBoolean("notAuth", false)

                if (isSessionExpire) {
                    onNotAuthenticated()
                    return@withContext
                }

                val healthCheckErrors =
                    bundle.getIntArray("healthCheckErrors")
                        ?.getHealthCheckErrors()

                // With no usable health errors, the listener gets GeneralFailure rather than an
                // InvalidStatus with an empty list.
                if (healthCheckErrors.isNullOrEmpty()) {
                    listener.onSessionFailed(SessionFailure.GeneralFailure)
                    return@withContext
                }

                if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
                    onPluginUpdateRequired()
                    return@withContext
                }

                listener.onSessionFailed(SessionFailure.InvalidStatus(healthCheckErrors))
            }
        }
    }

}
