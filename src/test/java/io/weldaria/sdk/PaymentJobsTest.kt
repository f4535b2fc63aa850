/*
 * Runs each payment job of WeldaRia (purchase, refund, reversal, payment session, cancel and
 * dismiss) on the main dispatcher under Robolectric, then checks both the listener callbacks and
 * what PluginStubState recorded. setUp installs the plugin package through PluginGlue and seeds
 * one login session in the plugin's sessions and in the SDK's shared preferences, so every job
 * starts as if the host had already logged in. Each test shapes PluginStubState, hands a
 * suspending lambda to run, and compares the Recorder's ordered (name, argument) pairs with the
 * expected list. The request bundles in PluginStubState.requests are then read by requestCommand,
 * loginSessionUuid and the payment keys to check what the SDK sent.
 */
package io.weldaria.sdk

import android.content.Context
import android.os.Build
import android.os.Looper
import io.weldaria.pluginstub.PluginGlue
import io.weldaria.pluginstub.PluginStubActivity.Companion.LOGIN
import io.weldaria.pluginstub.PluginStubActivity.Companion.PAYMENT
import io.weldaria.pluginstub.PluginStubState
import io.weldaria.pluginstub.StubPaymentSession
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.AppUpdateRequired
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.NfcDisable
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.NoConnectivity
import java.time.Duration
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Purchase, refund, reversal, paymentSession, requestCancel and dismiss through WeldaRia and the plugin stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    /**
     * This application object is passed both to WeldaRia and to shadowOf, so preferences and
     * packages changed in a test are the ones the SDK works with.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val plugin = "io.weldaria.weldaria.sandbox"
    /**
     * A getter, so each use fetches the preferences again; the file name and the
     * login_session_uuid key are what the re-login test reads back after the SDK stores a new
     * session.
     */
    private val prefs get() = context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
    private lateinit var weldaRia: WeldaRia

    /** Every listener of these jobs; each callback is recorded with its name. */
    private class Recorder : PurchaseListener, RefundListener, ReversalListener, SessionListener,
        CancelListener, DismissListener {
        /**
         * Kept in arrival order; tests compare the whole list, so an extra or repeated callback
         * fails just as a wrong one does.
         */
        val calls = mutableListOf<Pair<String, Any?>>()
        override fun onPurchaseApproved(transactionData: TransactionData) { calls += "onPurchaseApproved" to transactionData }
        override fun onPurchaseFailed(failure: PurchaseFailure) { calls += "onPurchaseFailed" to failure }
        override fun onRefundApproved(transactionData: TransactionData) { calls += "onRefundApproved" to transactionData }
        override fun onRefundFailed(failure: RefundFailure) { calls += "onRefundFailed" to failure }
        override fun onReversalFinished(transactionData: TransactionData) { calls += "onReversalFinished" to transactionData }
        override fun onReversalFailed(failure: ReversalFailure) { calls += "onReversalFailed" to failure }
        override fun onSessionOpen(transactionData: TransactionData) { calls += "onSessionOpen" to transactionData }
        override fun onSessionClosed(session: Session?) { calls += "onSessionClosed" to session }
        override fun onSessionFailed(failure: SessionFailure) { calls += "onSessionFailed" to failure }
        override fun onCancel(status: Boolean) { calls += "onCancel" to status }
        override fun onCancelWithReverse(status: Boolean) { calls += "onCancelWithReverse" to status }
        override fun onCancelFailure(failure: CancelFailure) { calls += "onCancelFailure" to failure }
        override fun onDismiss(status: Boolean) { calls += "onDismiss" to status }
        override fun onDismissFailure(failure: CancelFailure) { calls += "onDismissFailure" to failure }
    }

    @Before
    fun setUp() {
        // Later assertions use single() on the plugin's transactions and requests, which depends
        // on this reset running before each test.
        PluginGlue.reset()
        PluginGlue.installPlugin(context, plugin)
        // A host that logged in earlier: the plugin knows the stored session.
        PluginStubState.sessions += "session-1"
        // commit writes synchronously, so the seeded session is in place before any job runs.
        prefs.edit().putString("login_session_uuid", "session-1").commit()
        weldaRia = WeldaRia(
            context, AuthenticationData.Jwt("host-jwt"), Locale.ENGLISH, DataEnvironments.SANDBOX,
            UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
        )
    }

    /** Runs [op] as a host does and returns the callbacks; [endInstallWait] lets install()'s wait run out. */
    private fun run(endInstallWait: Boolean = false, op: suspend WeldaRia.(Recorder) -> Unit): List<Pair<String, Any?>> {
        val recorder = Recorder()
        // The coroutine is only queued on Robolectric's main looper here; runUntilIdle is what
        // carries the job through to its callbacks, and run returns whatever was recorded by then.
        CoroutineScope(Dispatchers.Main).launch { weldaRia.op(recorder) }
        PluginGlue.runUntilIdle()
        if (endInstallWait) {
            // Moves the main looper's clock forward by INSTALL_TIMEOUT_MILLIS so a wait begun by
            // the install step runs out; the second runUntilIdle delivers the callback that
            // follows. Without endInstallWait, a job still waiting on install returns no
            // callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WeldaRia.INSTALL_TIMEOUT_MILLIS))
            PluginGlue.runUntilIdle()
        }
        return recorder.calls
    }

    /**
     * Only the id and the amount vary; every other purchase argument is the same in all these
     * tests, and 1500 is the default amount.
     */
    private suspend fun WeldaRia.buy(r: Recorder, id: UUID, amount: Long = 1500) =
        purchase(id, amount, null, false, true, true, 30, r)

    /**
     * Each refund gets a fresh random UUID of its own; purchaseUuid names the purchase being
     * refunded, and pin is sent as adminPin.
     */
    private suspend fun WeldaRia.refundOf(r: Recorder, purchaseUuid: String?, amount: Long, pin: String?) =
        refund(UUID.randomUUID(), amount, purchaseUuid, null, false, true, false, false, 30, pin, r)

    private suspend fun WeldaRia.reverse(r: Recorder, uuid: String?) = reversal(uuid, false, true, 30, r)

    private suspend fun WeldaRia.session(r: Recorder, id: String) = paymentSession(id, 30, false, true, true, r)

    /**
     * Puts an approved receipt straight into the plugin's transactions, so refunds and reversals
     * have a purchase to act on without a purchase job running first.
     */
    private fun approvedPurchase(uuid: String, amount: Long) =
        TransactionReceipt(uuid, amount, "purchase", PluginStubState.APPROVED, 1L).also { PluginStubState.transactions += it }

    /**
     * Keeps only PAYMENT requests, dropping LOGIN and others; purchases and refunds both appear
     * here.
     */
    private fun payments() = PluginStubState.requests.filter { it.getInt("requestCommand") == PAYMENT }

    @Test
    fun purchaseIsApprovedWithTheReceiptOfTheAmountSent() {
        val id = UUID.randomUUID()
        val calls = run { buy(it, id, amount = 1500) }

        val receipt = PluginStubState.transactions.single()
        assertEquals(listOf("onPurchaseApproved" to TransactionData(listOf(receipt), true)), calls)
        // The amount and id sent come back as the receipt's amount and localTransactionId, and the
        // request carries the session seeded in setUp.
        assertEquals(1500L to id.toString(), receipt.amount to receipt.localTransactionId)
        assertEquals("session-1", payments().single().getString("loginSessionUuid"))
    }

    @Test
    fun aCommunicationActivityRecreatedWhileThePluginIsInFrontSendsThePurchaseOnce() {
        // Recreates the communication activity while the plugin is in front; the test requires one
        // plugin launch, one transaction and a single approval, with no second purchase.
        PluginGlue.recreateCommunicationActivity = true
        val calls = run { buy(it, UUID.randomUUID()) }

        assertEquals(1, PluginGlue.pluginLaunches.size)
        val receipt = PluginStubState.transactions.single()
        assertEquals(listOf("onPurchaseApproved" to TransactionData(listOf(receipt), true)), calls)
    }

    @Test
    fun cancelWithoutReverseAnswersTheServiceStatusesAndThePurchaseIsDeclined() {
        val id = UUID.randomUUID()
        // Marks the purchase id as pending in the plugin so that a cancel naming it has something
        // to cancel.
        PluginStubState.pendingRequestIds += id.toString()

        // An id not among the pending ones gives onCancel(false); both callbacks arrive on every
        // call, and onCancelWithReverse reports false whenever reverse is false.
        assertEquals(
            listOf("onCancel" to false, "onCancelWithReverse" to false),
            run { requestCancel(false, "unknown-request", it) }
        )
        assertEquals(
            listOf("onCancel" to true, "onCancelWithReverse" to false),
            run { requestCancel(false, id.toString(), it) }
        )
        // Each reply releases its binding to the plugin service.
        assertEquals(2, shadowOf(context).unboundServiceConnections.size)
        // After the two replies no connection is still bound.
        assertEquals(emptyList<Any>(), shadowOf(context).boundServiceConnections)
        // The purchase with the cancelled id then runs: the plugin records it CANCELLED, and the
        // listener gets PurchaseDeclined carrying that receipt.
        val calls = run { buy(it, id) }

        val receipt = PluginStubState.transactions.single()
        assertEquals(PluginStubState.CANCELLED, receipt.status)
        assertEquals(listOf("onPurchaseFailed" to PurchaseFailure.PurchaseDeclined(TransactionData(listOf(receipt), true))), calls)
    }

    @Test
    fun cancelWithReverseAnswersTheServiceStatusesAndThePurchaseIsAGeneralFailure() {
        val id = UUID.randomUUID()
        PluginStubState.pendingRequestIds += id.toString()

        assertEquals(
            listOf("onCancel" to true, "onCancelWithReverse" to true),
            run { requestCancel(true, id.toString(), it) }
        )
        // With reverse set, the same purchase ends in GeneralFailure carrying no receipt, while
        // the plugin's receipt reads REVERSED.
        assertEquals(listOf("onPurchaseFailed" to PurchaseFailure.GeneralFailure), run { buy(it, id) })
        assertEquals(PluginStubState.REVERSED, PluginStubState.transactions.single().status)
    }

    @Test
    fun dismissReportsWhetherThePluginCancelledSomething() {
        // One pending request: the first dismiss cancels it and reports true, and the second finds
        // nothing and reports false.
        PluginStubState.pendingRequestIds += "busy-request"

        assertEquals(listOf("onDismiss" to true), run { dismiss(it) })
        assertEquals(listOf("onDismiss" to false), run { dismiss(it) })
        // Each dismiss sends one service message without a requestId, so two dismisses leave two
        // such messages.
        assertEquals(2, PluginStubState.serviceMessages.count { it.getString("requestId") == null })
        assertEquals(emptyList<Any>(), shadowOf(context).boundServiceConnections)
    }

    @Test
    fun cancelAndDismissFailWhenThePluginServiceCannotBeBound() {
        // Makes binding to the pluginService action fail; both jobs then end on their failure
        // callback with GeneralFailure.
        shadowOf(context).declareActionUnbindable("pluginService")
        assertEquals(listOf("onCancelFailure" to CancelFailure.GeneralFailure), run { requestCancel(false, "any", it) })
        assertEquals(listOf("onDismissFailure" to CancelFailure.GeneralFailure), run { dismiss(it) })
    }

    @Test
    fun serverMessagesRejectThePurchaseAndFailTheReversal() {
        // A server message turns the purchase into PurchaseRejected carrying the text unchanged.
        PluginStubState.serverMessage = "Card limit exceeded"
        assertEquals(
            listOf("onPurchaseFailed" to PurchaseFailure.PurchaseRejected("Card limit exceeded")),
            run { buy(it, UUID.randomUUID()) }
        )
        approvedPurchase("purchase-1", 1500)
        // The same server message makes a reversal fail with FailureMessage holding that text.
        PluginStubState.serverMessage = "Reversal window closed"
        assertEquals(
            listOf("onReversalFailed" to ReversalFailure.FailureMessage("Reversal window closed")),
            run { reverse(it, "purchase-1") }
        )
    }

    @Test
    fun healthCheckErrorsOtherThanUpdateGiveInvalidStatus() {
        // Two health-check errors become two StatusCheckError values in the same order, delivered
        // together in one InvalidStatus.
        PluginStubState.healthCheckErrors += listOf(NfcDisable.id, NoConnectivity.id)
        val expected = listOf(StatusCheckError.NFC_DISABLED, StatusCheckError.CONNECTIVITY_UNAVAILABLE)

        assertEquals(listOf("onPurchaseFailed" to PurchaseFailure.InvalidStatus(expected)), run { buy(it, UUID.randomUUID()) })
        // Neither of these errors opens any other activity, unlike AppUpdateRequired in the update
        // test.
        assertEquals(emptyList<String>(), PluginGlue.otherStartedActivities.map { it.dataString })
    }

    @Test
    fun notAuthenticatedPurchaseLogsInAndRepeatsTheSamePurchaseOnce() {
        // The first PAYMENT still carries session-1, which the plugin now rejects; the SDK logs in
        // and repeats the purchase with the new session.
        PluginStubState.sessions.clear() // the plugin no longer knows the stored session
        val id = UUID.randomUUID()
        val calls = run { buy(it, id) }

        val receipt = PluginStubState.transactions.single()
        assertEquals(listOf("onPurchaseApproved" to TransactionData(listOf(receipt), true)), calls)
        val newSession = PluginStubState.sessions.single()
        assertEquals(
            listOf(PAYMENT to "session-1", LOGIN to "session-1", PAYMENT to newSession),
            PluginStubState.requests.map { it.getInt("requestCommand") to it.getString("loginSessionUuid") }
        )
        // Both PAYMENT requests carry the same localTransactionId, so the repeat is the same
        // purchase, not a new one.
        assertEquals(listOf(id.toString(), id.toString()), payments().map { it.getString("localTransactionId") })
        // The session from the new login replaces session-1 in the shared preferences.
        assertEquals(newSession, prefs.getString("login_session_uuid", null))
    }

    @Test
    fun updateRequiredPurchaseInstallsThenRepeatsOrReportsNotInstalled() {
        val listing = "market://details?id=$plugin"
        // AppUpdateRequired sends the job to the store listing instead of ending at once with
        // InvalidStatus.
        PluginStubState.healthCheckErrors += AppUpdateRequired.id

        // The store opens but nothing changes before the wait ends.
        assertEquals(
            listOf("onPurchaseFailed" to PurchaseFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))),
            run(endInstallWait = true) { buy(it, UUID.randomUUID()) }
        )
        // The listing was opened once, and the purchase then ended NOT_INSTALLED when the wait ran
        // out.
        assertEquals(listOf(listing), PluginGlue.otherStartedActivities.map { it.dataString })

        // The store updates the plugin: the system reports it replaced.
        PluginGlue.onOtherActivity = {
            PluginStubState.healthCheckErrors.clear()
            PluginGlue.announce(context, plugin, replaced = true)
        }
        val id = UUID.randomUUID()
        val calls = run { buy(it, id) }

        val receipt = PluginStubState.transactions.single()
        assertEquals(listOf("onPurchaseApproved" to TransactionData(listOf(receipt), true)), calls)
        // The repeated purchase keeps the id of the call that started it.
        assertEquals(id.toString(), receipt.localTransactionId)
        assertEquals(listOf(listing, listing), PluginGlue.otherStartedActivities.map { it.dataString })
        // The count covers the PAYMENT requests of both runs, the repeat after the update
        // included.
        assertEquals(3, payments().size)
    }

    @Test
    fun refundOfAnApprovedPurchaseIsApprovedNamingIt() {
        approvedPurchase("purchase-1", 1500)
        // The pin the plugin accepts matches the pin passed to refundOf.
        PluginStubState.adminPin = "4321"
        val calls = run { refundOf(it, "purchase-1", 500, "4321") }

        // last(), because approvedPurchase put the purchase into the list first.
        val refund = PluginStubState.transactions.last()
        // The refund's TransactionData has null as its second value, where purchases in these
        // tests have true.
        assertEquals(listOf("onRefundApproved" to TransactionData(listOf(refund), null)), calls)
        assertEquals(Triple("refund", 500L, "purchase-1"), Triple(refund.type, refund.amount, refund.purchaseUuid))
        val sent = payments().single()
        assertEquals(
            listOf("refund", "purchase-1", "4321"),
            listOf(sent.getString("paymentType"), sent.getString("transactionUuid"), sent.getString("adminPin"))
        )
        // The refund amount, 500, is sent, not the 1500 of the purchase it names.
        assertEquals(500L, sent.getLong("amount"))
    }

    @Test
    fun reversalFinishesWithItsReceipt() {
        approvedPurchase("purchase-1", 1500)
        val calls = run { reverse(it, "purchase-1") }

        // single(): the reversal marks the purchase's own receipt REVERSED instead of adding a
        // receipt.
        val reversed = PluginStubState.transactions.single()
        assertEquals(PluginStubState.REVERSED, reversed.status)
        assertEquals(listOf("onReversalFinished" to TransactionData(listOf(reversed), null)), calls)
    }

    @Test
    fun paymentSessionOpensThenReportsItClosed() {
        // The plugin knows payment session ps-1 with an amount of 2500.
        PluginStubState.paymentSessions["ps-1"] = StubPaymentSession(amount = 2500)

        // The first call opens the session and yields one receipt for its 2500.
        val opened = run { session(it, "ps-1") }
        val receipt = PluginStubState.transactions.single()
        assertEquals(2500L, receipt.amount)
        assertEquals(listOf("onSessionOpen" to TransactionData(listOf(receipt), null)), opened)

        // A second call with the same id reports the session closed instead of opening it again.
        assertEquals(listOf("onSessionClosed" to Session("ps-1", "closed")), run { session(it, "ps-1") })
    }

    @Test
    fun dismissedPaymentSessionFails() {
        // A session whose status is dismiss fails with the message User Dismiss.
        PluginStubState.paymentSessions["ps-2"] = StubPaymentSession(amount = 2500, status = "dismiss")
        assertEquals(
            listOf("onSessionFailed" to SessionFailure.FailureMessage("User Dismiss")),
            run { session(it, "ps-2") }
        )
    }

    @Test
    fun belowAndroid8EveryPaymentJobReportsUnsupportedSdkVersion() {
        val sdkInt = Build.VERSION.SDK_INT
        // Sets SDK_INT to 25 by reflection; the finally block puts the saved value back even if an
        // assertion fails, so later tests do not run at API 25.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            val unsupported = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
            assertEquals(
                listOf(
                    "onPurchaseFailed" to PurchaseFailure.InvalidStatus(unsupported),
                    "onRefundFailed" to RefundFailure.InvalidStatus(unsupported),
                    "onReversalFailed" to ReversalFailure.InvalidStatus(unsupported),
                    "onSessionFailed" to SessionFailure.InvalidStatus(unsupported)
                ),
                run {
                    // The four jobs run one after another in a single coroutine, each suspending
                    // until its call returns, so the callbacks arrive in the order of the expected
                    // list.
                    buy(it, UUID.randomUUID())
                    refundOf(it, "purchase-1", 500, null)
                    reverse(it, "purchase-1")
                    session(it, "ps-1")
                }
            )
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
        // The version check ends every job before a request reaches the plugin or the store is
        // opened.
        assertEquals(0, PluginStubState.requests.size)
        assertEquals(0, PluginGlue.otherStartedActivities.size)
    }

    @Test
    fun withThePluginMissingEveryPaymentJobGoesToInstallFirst() {
        // Removes the plugin from the shadow package manager so that every job finds it missing.
        shadowOf(context.packageManager).deletePackage(plugin)
        val notInstalled = listOf(StatusCheckError.NOT_INSTALLED)

        // Each job gets its own run with endInstallWait, because with nothing installed a job
        // reports only when the install wait runs out.
        val calls = listOf<suspend WeldaRia.(Recorder) -> Unit>(
            { buy(it, UUID.randomUUID()) },
            { refundOf(it, "purchase-1", 500, null) },
            { reverse(it, "purchase-1") },
            { session(it, "ps-1") }
        ).flatMap { run(endInstallWait = true, op = it) }

        assertEquals(
            listOf(
                "onPurchaseFailed" to PurchaseFailure.InvalidStatus(notInstalled),
                "onRefundFailed" to RefundFailure.InvalidStatus(notInstalled),
                "onReversalFailed" to ReversalFailure.InvalidStatus(notInstalled),
                "onSessionFailed" to SessionFailure.InvalidStatus(notInstalled)
            ),
            calls
        )
        // The store listing is opened once per job, four times in all.
        assertEquals(List(4) { "market://details?id=$plugin" }, PluginGlue.otherStartedActivities.map { it.dataString })
        assertEquals(0, PluginStubState.requests.size)
    }
}
