// Stand-in for the payment plugin app (its stored state), used by the tests and the example.
package io.weldaria.pluginstub

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.data.models.TransactionReceipt
import java.util.UUID

/** A payment session a test opened: the amount the plugin charges when the SDK asks for it. */
data class StubPaymentSession(val amount: Long, var status: String = "open")

/**
 * What the stand-in plugin knows. Tests may set or read every field; [reset] restores the start.
 * Everything is touched on the main looper only.
 */
object PluginStubState {
    const val APPROVED = "approved"
    const val REVERSED = "reversed"
    const val CANCELLED = "cancelled"

    /** Login session ids this plugin issued and that are still valid. */
    val sessions = mutableSetOf<String>()

    /** The client package that holds the plugin's session (set by login, cleared by the last logout). */
    var connectedPackage: String? = null

    /** Device state: health-check ids (3 = AppUpdateRequired, 6 = NfcDisable, ...). Non-empty refuses requests. */
    val healthCheckErrors = mutableListOf<Int>()

    /** Answered once as `serverMessage` by the next request, then cleared. */
    var serverMessage: String? = null

    /** The merchant's admin pin; null accepts any pin. */
    var adminPin: String? = null

    /** The user reported by CHECK_SESSION while a session is active. */
    val defaultUser = SessionInfo(
        userName = "Stand-in User", phone = "+966500000000", email = "user@example.test",
        tid = "10000001", merchantEn = "Stand-in Shop", merchantAr = "متجر تجريبي"
    )
    var user = defaultUser

    /** Transactions in the order they were made (purchases, refunds; reversal changes the status). */
    val transactions = mutableListOf<TransactionReceipt>()

    /** Reconciliations in the order they were made, and the transaction uuids each one covered. */
    val reconciliations = mutableListOf<ReconciliationReceipt>()
    val reconciledUuids = mutableSetOf<String>()

    /** Payment sessions a test opened, by session id. */
    val paymentSessions = mutableMapOf<String, StubPaymentSession>()

    /** Request ids (localTransactionId) of payments the plugin is busy with; the service may cancel them. */
    val pendingRequestIds = mutableSetOf<String>()

    /** Request id -> with reverse, for pending payments that were cancelled; the payment reply honours it. */
    val cancelledRequests = mutableMapOf<String, Boolean>()

    /** Every request Bundle the activity received, and every message Bundle the service received. */
    val requests = mutableListOf<Bundle>()
    val serviceMessages = mutableListOf<Bundle>()

    fun record(type: String, amount: Long, status: String, request: Bundle, purchaseUuid: String?) =
        TransactionReceipt(
            uuid = UUID.randomUUID().toString(),
            amount = amount,
            type = type,
            status = status,
            time = System.currentTimeMillis(),
            purchaseUuid = purchaseUuid,
            customerReferenceNumber = request.getString("customerReferenceNumber"),
            localTransactionId = request.getString("localTransactionId")
        ).also { transactions += it }

    fun setStatus(uuid: String, status: String): TransactionReceipt? {
        val i = transactions.indexOfFirst { it.uuid == uuid }
        if (i < 0) return null
        return transactions[i].copy(status = status).also { transactions[i] = it }
    }

    fun reset() {
        sessions.clear(); connectedPackage = null; healthCheckErrors.clear(); serverMessage = null
        adminPin = null; user = defaultUser; transactions.clear(); reconciliations.clear()
        reconciledUuids.clear(); paymentSessions.clear(); pendingRequestIds.clear()
        cancelledRequests.clear(); requests.clear(); serviceMessages.clear()
    }
}
