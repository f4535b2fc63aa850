/*
 * Turns result Bundles into SDK listener callbacks and decoded models. Health-check integer codes
 * become StatusCheckError lists, and URL-encoded JSON payloads are parsed with
 * kotlinx.serialization, with null returned on any failure. Every handle*Response function
 * switches to Dispatchers.Main, so listeners and lambdas run on the main thread. Most of them
 * forward unchanged to a matching *ResponseBody function; the login, logout, check-session and
 * session handlers read fixed bundle keys themselves. In the login and session handlers, an
 * update-required health error goes to onPluginUpdateRequired instead of the generic error or
 * failure callback.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.CheckSessionListener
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
 * Returns null rather than an empty list, so callers can treat null as "no health problem
 * reported". For example, codes mapping to None and NfcDisable yield [NFC_DISABLED], while codes
 * that all map to None yield null.
 */
fun IntArray.getHealthCheckErrors(): List<StatusCheckError>? {

    val data = toList().mapNotNull {

        // The when is the lambda's result, so it must be exhaustive. A new HealthCheckTypes
        // constant will not compile until it is mapped here, or to null to be dropped.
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
            HealthCheckTypes.PhoneStateDisabled -> StatusCheckError.PHONE_STATE_DISABLED
        }
    }

    return if (data.isEmpty())
        null
    else data

}

/**
 * T is reified so decodeFromString can pick the serializer for the caller's type. A missing key
 * becomes an empty string, which fails to parse. That failure, like any URL-decoding or JSON
 * error, is caught and turned into null.
 */
inline fun <reified T> getDecodedDataFromBundle(bundle: Bundle, key: String): T? {
    return try {
        val jsonData = bundle.getString(key) ?: ""
        val decodedData = URLDecoder.decode(jsonData, StandardCharsets.UTF_8.name())
        Json.decodeFromString<T>(decodedData)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Same steps as getDecodedDataFromBundle, fixed to the "receiptJson" key and a list of receipts.
 * Null means absent or unparsable data, not an empty list.
 */
fun Bundle.getTransactionReceiptsData(): List<TransactionReceipt>? {

    return try {
        val transactionReceiptJson = this.getString("receiptJson", "") ?: ""

        val decodedData = URLDecoder.decode(transactionReceiptJson, StandardCharsets.UTF_8.name())

        Json.decodeFromString<List<TransactionReceipt>>(decodedData)
    } catch (_: Throwable) {
        null
    }

}

fun Bundle.getSessionData(): Session? {

    return try {
        // Reads the same "receiptJson" key as the receipt decoder but parses it as a single
        // Session object.
        val sessionJson = this.getString("receiptJson", "") ?: ""

        val decodedData = URLDecoder.decode(sessionJson, StandardCharsets.UTF_8.name())

        Json.decodeFromString<Session>(decodedData)
    } catch (_: Throwable) {
        null
    }

}

/**
 * Success is checked first, so health errors or a server message in a successful bundle are
 * ignored. On failure, health errors take precedence over the server message.
 */
suspend inline fun handleLoginResponse(
    bundle: Bundle,
    noinline onSuccess: suspend (authUuid: String) -> Unit,
    noinline onInvalidStatus: suspend (errors: List<StatusCheckError>) -> Unit,
    noinline onError: suspend (message: String) -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
): Unit = withContext(Dispatchers.Main) {
    val isSucceed = bundle.getBoolean("isLoginSucceed", false)
    val loginSessionUuid = bundle.getString("loginSessionUuid", null)
    if (isSucceed) {
        onSuccess.invoke(loginSessionUuid)
    } else {
        // Null both when the key is absent and when every code maps to None, so both cases fall
        // through to onError.
        val errors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

        if (errors != null) {
            // Update-required wins over every other error. For example, [NFC_DISABLED,
            // UPDATED_REQUIRED] calls only onPluginUpdateRequired, and onInvalidStatus never sees
            // the list.
            if (errors.contains(StatusCheckError.UPDATED_REQUIRED))
                onPluginUpdateRequired()
            else
                onInvalidStatus(errors)
        } else {
            // An absent message is passed on as an empty string, so onError always gets a non-null
            // value.
            val message = bundle.getString("serverMessage", "") ?: ""
            onError.invoke(message)
        }
    }
}

/**
 * Only moves to the main dispatcher and forwards. The body function takes the listener second,
 * unlike this wrapper's parameter order.
 */
internal suspend inline fun handlePurchaseResponse(
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
    listener: PurchaseListener,
) = withContext(Dispatchers.Main) {
    handlePurchaseResponseBody(bundle, listener, onNotAuthenticated, onPluginUpdateRequired)
}

internal suspend inline fun handleRefundResponse(
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
    listener: RefundListener,
) = withContext(Dispatchers.Main) {
    handleRefundResponseBody(bundle, listener, onNotAuthenticated, onPluginUpdateRequired)
}

internal suspend inline fun handleReconcileResponse(
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
    listener: ReconcileListener,
) = withContext(Dispatchers.Main) {
    handleReconcileResponseBody(bundle, listener, onNotAuthenticated, onPluginUpdateRequired)
}

/**
 * The listener comes first in this wrapper's parameters but is passed second to the body function.
 * Named arguments at call sites avoid mixing them up.
 */
internal suspend inline fun handleGetReconcileResponse(

    listener: GetReconcileListener,
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {

    handleGetReconcileResponseBody(
        bundle,
        listener,
        onNotAuthenticated,
        onPluginUpdateRequired
    )
}

internal suspend inline fun handleGetTransactionByUuidResponse(

    listener: GetTransactionListener,
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {

    handleGetTransactionByUuidResponseBody(
        bundle,
        listener,
        onNotAuthenticated,
        onPluginUpdateRequired
    )
}

internal suspend inline fun handleGetReconciliationListPageResponse(

    listener: GetReconciliationPageListener,
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {

    handleGetReconciliationListPageResponseBody(
        bundle,
        listener,
        onNotAuthenticated,
        onPluginUpdateRequired
    )
}

internal suspend inline fun handleTransactionListPageResponse(

    listener: GetTransactionPageListener,
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {

    handleTransactionListPageResponseBody(bundle, listener, onNotAuthenticated, onPluginUpdateRequired)
}

internal suspend inline fun handleReverseResponse(
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    noinline onPluginUpdateRequired: suspend () -> Unit,
    listener: ReversalListener,
) = withContext(Dispatchers.Main) {
    handleReverseResponseBody(bundle, listener, onNotAuthenticated, onPluginUpdateRequired)

}

suspend inline fun handleLogoutResponse(
    crossinline onSuccess: suspend () -> Unit,
    bundle: Bundle,
    listener: LogoutListener,
) = withContext(Dispatchers.Main) {
    // Both flags default to false, so a bundle without them reports GeneralFailure.
    val isSucceed = bundle.getBoolean("isLoggedOutSucceed", false)
    val notLoggedIn = bundle.getBoolean("notLoggedIn", false)

    if (isSucceed) {
        // onSuccess finishes before the listener hears of completion, so any local cleanup it does
        // is already done when onLogoutCompleted runs.
        onSuccess.invoke()
        listener.onLogoutCompleted()
    } else {
        if (notLoggedIn)
            listener.onLogoutFailed(LogoutFailure.AlreadyLoggedOut)
        else
            listener.onLogoutFailed(LogoutFailure.GeneralFailure)
    }
}

suspend inline fun handleCheckSessionResponse(bundle: Bundle, listener: CheckSessionListener) =
    withContext(Dispatchers.Main) {

        val tid: String? = bundle.getString("tid")

        // A non-empty tid is the only sign of an active session. The other SessionInfo fields are
        // passed through even when null.
        if (!tid.isNullOrEmpty()) {
            listener.getSessionInfo(
                SessionInfo(
                    userName = bundle.getString("userName"),
                    phone = bundle.getString("phone"),
                    email = bundle.getString("email"),
                    tid = tid,
                    merchantEn = bundle.getString("merchantEn"),
                    merchantAr = bundle.getString("merchantAr")
                )
            )

        } else {
            // With no session, a non-empty "package" value means another package holds the
            // connection, and its name goes into the busy message.
            val packageNameConnected: String? = bundle.getString("package")

            if (!packageNameConnected.isNullOrEmpty())
                listener.onSessionBusy("Already connected to $packageNameConnected")
            else
                listener.onSessionFree()
        }


    }

suspend inline fun handleSessionResponse(
    bundle: Bundle,
    noinline onNotAuthenticated: suspend () -> Unit,
    crossinline onPluginUpdateRequired: suspend () -> Unit,
    listener: SessionListener,
) = withContext(Dispatchers.Main) {
    // Checked before anything else. A transaction bundle always ends in onSessionOpen, even if the
    // receipts failed to decode and data is null.
    if (bundle.getBoolean("isTransactionObject")) {
        val receipts = bundle.getTransactionReceiptsData()
        val transactionData = TransactionData(
            data = receipts,
            status = null
        )
        listener.onSessionOpen(transactionData)
        return@withContext
    }

    val status = bundle.getString("status", null)
    // Decoded before the status is known and may be null; onSessionClosed receives it as-is.
    val sessionData = bundle.getSessionData()

    if (status == "closed") {
        listener.onSessionClosed(sessionData)
        return@withContext
    }
    if (status == "dismiss") {
        listener.onSessionFailed(SessionFailure.FailureMessage("User Dismiss"))
        return@withContext
    }


    // Session expiry is handled before health errors, so a bundle with notAuth set never reaches
    // the error mapping.
    val isSessionExpire = bundle.getBoolean("notAuth", false)
    if (isSessionExpire) {
        onNotAuthenticated()
        return@withContext
    }

    val errors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

    // No usable health codes means no specific cause is known, so the listener gets
    // GeneralFailure.
    if (errors.isNullOrEmpty()) {
        return@withContext listener.onSessionFailed(SessionFailure.GeneralFailure)
    }

    // As in login, update-required overrides the other errors, which are then not reported to the
    // listener.
    if (errors.contains(StatusCheckError.UPDATED_REQUIRED))
        return@withContext onPluginUpdateRequired()

    return@withContext listener.onSessionFailed(SessionFailure.InvalidStatus(errors))

}
