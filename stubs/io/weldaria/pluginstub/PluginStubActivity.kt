// Stand-in for the payment plugin app (its request activity), used by the tests and the example.
package io.weldaria.pluginstub

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.weldaria.pluginstub.PluginStubState.APPROVED
import io.weldaria.pluginstub.PluginStubState.CANCELLED
import io.weldaria.pluginstub.PluginStubState.REVERSED
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Answers the SDK's `weldaria.payment.plugin.v1` request: reads the extras, dispatches on
 * `requestCommand`, computes the reply from the request and [PluginStubState], returns it as the
 * RESULT_OK extras and finishes. Pages are 1-based.
 */
class PluginStubActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = intent?.extras
        if (intent?.action != PLUGIN_ACTION || request == null) {
            setResult(RESULT_CANCELED)
        } else {
            PluginStubState.requests += Bundle(request)
            setResult(RESULT_OK, Intent().putExtras(answer(request)))
        }
        finish()
    }

    private fun answer(r: Bundle): Bundle {
        val s = PluginStubState
        val command = r.getInt("requestCommand", -1)
        // The CHECK_SESSION handler reads no health-check or message keys; a logout refused by
        // device state or by the server carries neither logout flag.
        if (command == CHECK_SESSION) return checkSession(r)
        if (s.healthCheckErrors.isNotEmpty()) return Bundle().apply {
            putIntArray("healthCheckErrors", s.healthCheckErrors.toIntArray())
            if (command == LOGIN) putBoolean("isLoginSucceed", false)
        }
        s.serverMessage?.let {
            s.serverMessage = null
            return Bundle().apply {
                putString("serverMessage", it)
                if (command == LOGIN) putBoolean("isLoginSucceed", false)
            }
        }
        if (command == LOGIN) return login(r)
        if (command == LOGOUT) return logout(r)
        if (r.getString("loginSessionUuid") !in s.sessions) return Bundle().apply { putBoolean("notAuth", true) }
        return when (command) {
            PAYMENT -> when (r.getString("paymentType")) {
                "purchase" -> purchase(r)
                "refund" -> refund(r)
                else -> invalidArgs()
            }
            RECONCILE -> reconcile(r)
            REVERSE -> reverse(r)
            SESSION -> paymentSession(r)
            GET_RECONCILIATION_BY_UUID -> s.reconciliations.firstOrNull { it.uuid == r.getString("reconciliationUuid") }
                ?.let { succeeded("receiptJson", encode(it)) }
                ?: message("No reconciliation ${r.getString("reconciliationUuid")}")
            GET_TRANSACTION_BY_UUID -> s.transactions.firstOrNull { it.uuid == r.getString("transactionUuid") }
                ?.let { succeeded("receiptJson", encode(listOf(it))) }
                ?: message("No transaction ${r.getString("transactionUuid")}")
            GET_RECONCILIATION_PAGE -> page(r, s.reconciliations, { it.time }) { items, page, size, total ->
                succeeded("reconciliationPageResultJson", encode(ReconciliationList(items, page, size, total)))
            }
            GET_TRANSACTIONS_LIST -> {
                val crn = r.getString("customerReferenceNumber")
                val list = s.transactions.filter { crn == null || it.customerReferenceNumber == crn }
                page(r, list, { it.time }) { items, page, size, total ->
                    succeeded("transactionPageResultJson", encode(TransactionBannerList(items, page, size, total)))
                }
            }
            else -> invalidArgs()
        }
    }

    private fun login(r: Bundle): Bundle {
        val s = PluginStubState
        if (listOf("jwt", "email", "mobile", "userEnter", "DeviceConnect").all { r.getString(it).isNullOrEmpty() })
            return Bundle().apply {
                putBoolean("isLoginSucceed", false)
                putString("serverMessage", "The login request carries no credential")
            }
        r.getString("tid")?.let { tid ->
            s.user = s.user.copy(tid = tid, email = r.getString("email") ?: s.user.email, phone = r.getString("mobile") ?: s.user.phone)
        }
        val session = UUID.randomUUID().toString()
        s.sessions += session
        s.connectedPackage = r.getString("clientPackageName")
        return Bundle().apply {
            putBoolean("isLoginSucceed", true)
            putString("loginSessionUuid", session)
        }
    }

    private fun logout(r: Bundle): Bundle {
        val s = PluginStubState
        val session = r.getString("loginSessionUuid")
        if (session == null || !s.sessions.remove(session)) return Bundle().apply { putBoolean("notLoggedIn", true) }
        if (s.sessions.isEmpty()) s.connectedPackage = null
        return Bundle().apply { putBoolean("isLoggedOutSucceed", true) }
    }

    private fun checkSession(r: Bundle): Bundle {
        val s = PluginStubState
        val connected = s.connectedPackage
        return Bundle().apply {
            if (connected != null && connected == r.getString("clientPackageName") && s.sessions.isNotEmpty()) {
                putString("tid", s.user.tid)
                putString("userName", s.user.userName)
                putString("phone", s.user.phone)
                putString("email", s.user.email)
                putString("merchantEn", s.user.merchantEn)
                putString("merchantAr", s.user.merchantAr)
            } else if (connected != null && connected != r.getString("clientPackageName")) {
                putString("package", connected)
            }
        }
    }

    private fun purchase(r: Bundle): Bundle {
        val s = PluginStubState
        val amount = r.getLong("amount", 0L)
        val requestId = r.getString("localTransactionId")
        if (amount <= 0) return invalidArgs()
        // The same request id again: the plugin answers with the transaction it already made.
        s.transactions.firstOrNull { requestId != null && it.localTransactionId == requestId && it.type == "purchase" }
            ?.let { return receipts(listOf(it), it.status == APPROVED).apply { putBoolean("isNewTransaction", false) } }
        requestId?.let { s.pendingRequestIds.remove(it) }
        val cancelled = requestId?.let { s.cancelledRequests.remove(it) }
        val status = when (cancelled) { null -> APPROVED; true -> REVERSED; false -> CANCELLED }
        val receipt = s.record("purchase", amount, status, r, purchaseUuid = null)
        return receipts(listOf(receipt), status == APPROVED).apply {
            putBoolean("isNewTransaction", true)
            if (cancelled == true) putBoolean("isCancelledWithReverse", true)
        }
    }

    private fun refund(r: Bundle): Bundle {
        val s = PluginStubState
        if (pinRefused(r)) return Bundle().apply { putBoolean("invalidAdminPin", true) }
        val amount = r.getLong("amount", 0L)
        val purchase = s.transactions.firstOrNull {
            it.uuid == r.getString("transactionUuid") && it.type == "purchase" && it.status == APPROVED
        } ?: return invalidArgs()
        val refunded = s.transactions
            .filter { it.type == "refund" && it.purchaseUuid == purchase.uuid && it.status == APPROVED }
            .sumOf { it.amount }
        if (amount <= 0 || amount > purchase.amount - refunded) return invalidArgs()
        return receipts(listOf(s.record("refund", amount, APPROVED, r, purchase.uuid)), true)
    }

    private fun reverse(r: Bundle): Bundle {
        val s = PluginStubState
        val uuid = r.getString("transactionUuid")
        if (s.transactions.none { it.uuid == uuid && it.status == APPROVED }) return invalidArgs()
        return receipts(listOf(s.setStatus(uuid!!, REVERSED)!!), true)
    }

    private fun reconcile(r: Bundle): Bundle {
        val s = PluginStubState
        if (pinRefused(r)) return Bundle().apply { putBoolean("invalidAdminPin", true) }
        val uuid = r.getString("reconcileUuid") ?: UUID.randomUUID().toString()
        s.reconciliations.firstOrNull { it.uuid == uuid }?.let { return succeeded("receiptJson", encode(it)) }
        val open = s.transactions.filter { it.status == APPROVED && it.uuid !in s.reconciledUuids }
        val total = open.sumOf { if (it.type == "refund") -it.amount else it.amount }
        val receipt = ReconciliationReceipt(uuid, open.size, total, System.currentTimeMillis())
        s.reconciledUuids += open.map { it.uuid }
        s.reconciliations += receipt
        return succeeded("receiptJson", encode(receipt))
    }

    private fun paymentSession(r: Bundle): Bundle {
        val s = PluginStubState
        val id = r.getString("sessionId") ?: return Bundle()
        val session = s.paymentSessions[id] ?: return Bundle()
        return Bundle().apply {
            when (session.status) {
                "open" -> {
                    val receipt = s.record("purchase", session.amount, APPROVED, r, purchaseUuid = null)
                    session.status = "closed"
                    putBoolean("isTransactionObject", true)
                    putString("receiptJson", encode(listOf(receipt)))
                }
                "closed" -> {
                    putString("status", "closed")
                    putString("receiptJson", encode(Session(id, "closed")))
                }
                else -> putString("status", session.status)
            }
        }
    }

    /** Slices a time-bounded list by the 1-based `page` and `pageSize` of the request. */
    private fun <T> page(
        r: Bundle, all: List<T>, time: (T) -> Long, reply: (List<T>, Int, Int, Int) -> Bundle
    ): Bundle {
        val page = r.getInt("page", 0)
        val size = r.getInt("pageSize", 0)
        if (page < 1 || size < 1) return invalidArgs()
        // The SDK sends a missing bound as the text "null".
        val start = r.getString("startDate")?.toLongOrNull()
        val end = r.getString("endDate")?.toLongOrNull()
        val list = all.filter { (start == null || time(it) >= start) && (end == null || time(it) <= end) }
        return reply(list.drop((page - 1) * size).take(size), page, size, list.size)
    }

    private fun pinRefused(r: Bundle): Boolean {
        val pin = r.getString("adminPin")
        val expected = PluginStubState.adminPin
        return expected != null && pin != null && pin != expected
    }

    private fun receipts(list: List<TransactionReceipt>, succeeded: Boolean) = Bundle().apply {
        putBoolean("isSucceed", succeeded)
        putString("receiptJson", encode(list))
    }

    private fun succeeded(key: String, json: String) = Bundle().apply {
        putBoolean("isSucceed", true)
        putString(key, json)
    }

    private fun message(text: String) = Bundle().apply { putString("serverMessage", text) }

    private fun invalidArgs() = Bundle().apply { putBoolean("invalidArgs", true) }

    private inline fun <reified T> encode(value: T): String =
        URLEncoder.encode(Json.encodeToString(value), Charsets.UTF_8.name())

    companion object {
        const val PLUGIN_ACTION = "weldaria.payment.plugin.v1"
        const val LOGIN = 100
        const val LOGOUT = 101
        const val PAYMENT = 104
        const val RECONCILE = 105
        const val REVERSE = 106
        const val SESSION = 107
        const val GET_RECONCILIATION_BY_UUID = 108
        const val GET_RECONCILIATION_PAGE = 109
        const val GET_TRANSACTIONS_LIST = 110
        const val GET_TRANSACTION_BY_UUID = 111
        const val CHECK_SESSION = 112
    }
}
