/*
 * Runs WeldaRia's report jobs (reconcile, fetching a reconciliation or a transaction by uuid, and
 * the reconciliation and transaction list pages) against the plugin that PluginGlue installs, and
 * checks what reaches each listener. Each job is wrapped in an Op holding its request command, a
 * function that builds its InvalidStatus failure, and a call that appends every callback argument
 * to a list. opsOnKnownRecords seeds one transaction and one reconciliation and pairs each Op with
 * its expected reply, so the login-retry, old-SDK and missing-plugin tests loop over all five
 * jobs. tearDown restores SDK_INT and the default time zone that some tests change.
 */
package io.weldaria.sdk

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Looper
import io.weldaria.pluginstub.PluginGlue
import io.weldaria.pluginstub.PluginStubActivity
import io.weldaria.pluginstub.PluginStubState
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk_internal.data.DataEnvironments
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The report jobs through WeldaRia and the plugin stand-in, from the call to the listener. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {

    /**
     * command is compared with each request's requestCommand; invalid wraps a StatusCheckError in
     * the failure type of that job's listener, since each listener has its own.
     */
    private class Op(val command: Int, val invalid: (StatusCheckError) -> Any, val call: suspend (MutableList<Any?>) -> Unit)

    private val pkg = DataEnvironments.SANDBOX.pluginPackageName
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * sdkInt and zone are read when the test object is built, before a test changes them, so
     * tearDown can put them back.
     */
    private val sdkInt = Build.VERSION.SDK_INT
    private val zone = TimeZone.getDefault()
    private lateinit var sdk: WeldaRia

    @Before
    fun setUp() {
        PluginGlue.reset()
        PluginGlue.installPlugin(context, pkg)
        PluginStubState.sessions += "session-0"
        context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE).edit()
            .putString("login_session_uuid", "session-0").commit()
        sdk = WeldaRia(
            context, AuthenticationData.Jwt("host-jwt"), Locale.ENGLISH, DataEnvironments.SANDBOX,
            UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
        )
    }

    @After
    fun tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        TimeZone.setDefault(zone)
    }

    private fun run(op: Op): List<Any?> = run(op.call)

    /**
     * Unlike PaymentJobsTest's run, this never moves the clock: a job still waiting on install
     * returns an empty list, which the missing-plugin test checks before advancing time itself.
     */
    private fun run(call: suspend (MutableList<Any?>) -> Unit): List<Any?> {
        val calls = mutableListOf<Any?>()
        CoroutineScope(Dispatchers.Main).launch { call(calls) }
        PluginGlue.runUntilIdle()
        return calls
    }

    /**
     * The id is the uuid the new reconciliation takes; pin is null unless given.
     */
    private fun reconcile(id: UUID, pin: String? = null) =
        Op(PluginStubActivity.RECONCILE, { ReconcileFailure.InvalidStatus(listOf(it)) }) { c ->
            sdk.reconcile(id, false, true, pin, 30, object : ReconcileListener {
                override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) { c += reconciliationReceipt }
                override fun onReconcileFailed(failure: ReconcileFailure) { c += failure }
            })
        }

    private fun getReconciliation(uuid: String) =
        Op(PluginStubActivity.GET_RECONCILIATION_BY_UUID, { GetDataFailure.InvalidStatus(listOf(it)) }) { c ->
            sdk.getReconciliationByUuid(uuid, false, 30, object : GetReconcileListener {
                override fun onSuccess(data: ReconciliationReceipt?) { c += data }
                override fun onFailure(failure: GetDataFailure) { c += failure }
            })
        }

    private fun getTransaction(uuid: String) =
        Op(PluginStubActivity.GET_TRANSACTION_BY_UUID, { GetDataFailure.InvalidStatus(listOf(it)) }) { c ->
            sdk.getTransactionByUuid(uuid, false, 30, object : GetTransactionListener {
                override fun onSuccess(transactionData: TransactionData) { c += transactionData }
                override fun onFailure(failure: GetDataFailure) { c += failure }
            })
        }

    /**
     * page and size are passed through unchanged; the dates default to null, and without them each
     * bound goes out as the text null.
     */
    private fun reconciliationPage(page: Int, size: Int, start: LocalDateTime? = null, end: LocalDateTime? = null) =
        Op(PluginStubActivity.GET_RECONCILIATION_PAGE, { GetDataFailure.InvalidStatus(listOf(it)) }) { c ->
            sdk.getReconciliationListPage(page, size, start, end, object : GetReconciliationPageListener {
                override fun onSuccess(data: ReconciliationList?) { c += data }
                override fun onFailure(failure: GetDataFailure) { c += failure }
            })
        }

    private fun transactionsPage(
        page: Int, size: Int, start: LocalDateTime? = null, end: LocalDateTime? = null, crn: String? = null
    ) = Op(PluginStubActivity.GET_TRANSACTIONS_LIST, { GetDataFailure.InvalidStatus(listOf(it)) }) { c ->
        sdk.getTransactionsList(page, size, start, end, crn, object : GetTransactionPageListener {
            override fun onSuccess(data: TransactionBannerList?) { c += data }
            override fun onFailure(failure: GetDataFailure) { c += failure }
        })
    }

    /** A purchase through WeldaRia; returns the approved receipt. */
    private fun purchase(amount: Long): TransactionReceipt {
        val calls = run { c ->
            sdk.purchase(UUID.randomUUID(), amount, null, false, true, true, 30, object : PurchaseListener {
                override fun onPurchaseApproved(transactionData: TransactionData) { c += transactionData }
                override fun onPurchaseFailed(failure: PurchaseFailure) { c += failure }
            })
        }
        // Passes only when exactly one callback came and it was an approval with one receipt; a
        // failure object makes the cast throw.
        return (calls.single() as TransactionData).data!!.single()
    }

    /**
     * tx(n) has uuid tx-n and amount 100 × n; time is epoch milliseconds, which the date filters
     * compare.
     */
    private fun tx(n: Int, time: Long, crn: String? = null) =
        TransactionReceipt("tx-$n", 100L * n, "purchase", PluginStubState.APPROVED, time, customerReferenceNumber = crn)

    /**
     * rec(n) has count n and total 100 × n; with the one-digit n used here (1 to 5) the uuid text
     * has UUID form, which matters because opsOnKnownRecords passes rec1.uuid to UUID.fromString.
     */
    private fun rec(n: Int, time: Long) = ReconciliationReceipt("00000000-0000-0000-0000-00000000000$n", n, 100L * n, time)

    private val tx1 = tx(1, 1_000L)
    private val rec1 = rec(1, 2_000L)

    /** Each op with the reply it gets from a stand-in that holds [tx1] and [rec1]. */
    private fun opsOnKnownRecords(): List<Pair<Op, Any>> {
        PluginStubState.transactions += tx1
        PluginStubState.reconciliations += rec1
        // Reconciling with rec1's uuid is expected to return rec1 itself; each single-item page is
        // page 1 of size 10 with a total of 1.
        return listOf(
            reconcile(UUID.fromString(rec1.uuid)) to rec1,
            getReconciliation(rec1.uuid) to rec1,
            getTransaction(tx1.uuid) to TransactionData(listOf(tx1), null),
            reconciliationPage(1, 10) to ReconciliationList(listOf(rec1), 1, 10, 1),
            transactionsPage(1, 10) to TransactionBannerList(listOf(tx1), 1, 10, 1),
        )
    }

    private fun commands() = PluginStubState.requests.map { it.getInt("requestCommand") }

    /** The date bounds of the one request sent. */
    private fun bounds() = PluginStubState.requests.single().let { listOf(it.getString("startDate"), it.getString("endDate")) }

    @Test
    fun reconcileAfterPurchasesReportsTheirCountAndTotal() {
        purchase(1500)
        purchase(700)
        val id = UUID.randomUUID()
        val calls = run(reconcile(id))
        val made = PluginStubState.reconciliations.single()
        // Two purchases of 1500 and 700 give a count of 2 and a total of 2200; the uuid is the one
        // passed to reconcile, and the time is whatever the plugin stamped.
        assertEquals(listOf(ReconciliationReceipt(id.toString(), 2, 2200, made.time)), calls)
    }

    @Test
    fun reconcileReportsWrongAdminPinAndServerMessage() {
        PluginStubState.adminPin = "1234"
        // A pin that differs from the plugin's adminPin fails with InvalidAdminPin.
        assertEquals(listOf(ReconcileFailure.InvalidAdminPin), run(reconcile(UUID.randomUUID(), pin = "0000")))
        PluginStubState.serverMessage = "Terminal is busy"
        // The right pin with a server message fails with FailureMessage carrying that text.
        assertEquals(listOf(ReconcileFailure.FailureMessage("Terminal is busy")), run(reconcile(UUID.randomUUID(), "1234")))
        // Neither failure leaves a reconciliation behind.
        assertEquals(emptyList<ReconciliationReceipt>(), PluginStubState.reconciliations)
    }

    @Test
    fun getReconciliationByUuidReturnsThatReconciliation() {
        purchase(900)
        run(reconcile(UUID.randomUUID()))
        val made = PluginStubState.reconciliations.single()
        // The reconciliation made by the previous call is found by its own uuid.
        assertEquals(listOf(made), run(getReconciliation(made.uuid)))
    }

    @Test
    fun getTransactionByUuidReturnsThatPurchase() {
        val first = purchase(1500)
        // A second purchase exists so the lookup has to choose by uuid.
        purchase(700)
        assertEquals(listOf(TransactionData(listOf(first), null)), run(getTransaction(first.uuid)))
    }

    @Test
    fun unknownUuidsGetTheFailureMessageOfTheReply() {
        assertEquals(listOf(GetDataFailure.FailureMessage("No reconciliation rec-x")), run(getReconciliation("rec-x")))
        assertEquals(listOf(GetDataFailure.FailureMessage("No transaction tx-x")), run(getTransaction("tx-x")))
    }

    @Test
    fun reconciliationListPageSelectsThePageSlice() {
        val all = (1..5).map { rec(it, 1_000L * it) }
        PluginStubState.reconciliations += all
        // Page 2 of size 3 skips 3 of the 5 records and returns the 4th and 5th (subList(3, 5)),
        // reporting page 2, size 3 and total 5.
        assertEquals(listOf(ReconciliationList(all.subList(3, 5), 2, 3, 5)), run(reconciliationPage(2, 3)))
        // No dates: each bound goes as the text "null".
        assertEquals(listOf("null", "null"), bounds())
    }

    @Test
    fun transactionsListSelectsThePageSlice() {
        val all = (1..5).map { tx(it, 1_000L * it) }
        PluginStubState.transactions += all
        // Page 3 of size 2 skips 4 of the 5 records and returns only the 5th; the total is still
        // 5.
        assertEquals(listOf(TransactionBannerList(all.subList(4, 5), 3, 2, 5)), run(transactionsPage(3, 2)))
        assertEquals(listOf("null", "null"), bounds())
    }

    @Test
    fun startAndEndDatesInTheDeviceZoneLimitBothListsByTime() {
        // The device zone is Riyadh, and the record times are built in the same zone, so each
        // LocalDateTime bound matches a record's time exactly.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"))
        val hours = (9..12).map { LocalDateTime.of(2024, 5, 1, it, 0) }
        val millis = hours.map { it.atZone(ZoneId.of("Asia/Riyadh")).toInstant().toEpochMilli() }
        val txs = millis.mapIndexed { i, t -> tx(i + 1, t) }
        val recs = millis.mapIndexed { i, t -> rec(i + 1, t) }
        PluginStubState.transactions += txs
        PluginStubState.reconciliations += recs
        // Bounds of 10:00 and 11:00 keep the 10:00 and 11:00 records, both ends included, and drop
        // 9:00 and 12:00, so the total is 2.
        assertEquals(
            listOf(ReconciliationList(recs.subList(1, 3), 1, 10, 2)),
            run(reconciliationPage(1, 10, hours[1], hours[2]))
        )
        assertEquals(
            listOf(TransactionBannerList(txs.subList(1, 3), 1, 10, 2)),
            run(transactionsPage(1, 10, hours[1], hours[2]))
        )
    }

    @Test
    fun transactionsListSelectsTheCustomerReferenceNumber() {
        // Records 1 and 3 share order-7, so the filter returns them in their stored order with a
        // total of 2.
        val all = listOf(tx(1, 1_000L, "order-7"), tx(2, 2_000L, "order-8"), tx(3, 3_000L, "order-7"))
        PluginStubState.transactions += all
        assertEquals(
            listOf(TransactionBannerList(listOf(all[0], all[2]), 1, 10, 2)),
            run(transactionsPage(1, 10, crn = "order-7"))
        )
    }

    @Test
    fun notAuthenticatedReplyLogsInAndRepeatsTheSameRequestOnce() {
        for ((op, expected) in opsOnKnownRecords()) {
            // Clearing the sessions makes each job's first request be refused, and clearing the
            // requests leaves only this job's requests for commands().
            PluginStubState.sessions.clear()
            PluginStubState.requests.clear()
            assertEquals(listOf(expected), run(op))
            // Each job sends exactly three requests: itself, one LOGIN, then itself again.
            assertEquals(listOf(op.command, PluginStubActivity.LOGIN, op.command), commands())
            val (first, _, repeated) = PluginStubState.requests
            val session = PluginStubState.sessions.single()
            assertEquals(session, repeated.getString("loginSessionUuid"))
            // Apart from the session, the repeated bundle equals the first, so the SDK resends the
            // same request and does not build a new one.
            assertEquals(withoutSession(first), withoutSession(repeated))
        }
        val stored = context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
        // The session from the last login is the one left in the SDK's preferences.
        assertEquals(PluginStubState.sessions.single(), stored.getString("login_session_uuid", null))
    }

    /**
     * Maps every key except loginSessionUuid to its value, so two bundles can be compared by
     * equality.
     */
    private fun withoutSession(b: Bundle) = b.keySet().filter { it != "loginSessionUuid" }.associateWith { b.get(it) }

    @Test
    fun belowAndroid8EveryReportGetsUnsupportedSdkVersion() {
        // Put back in tearDown.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        for ((op, _) in opsOnKnownRecords()) {
            assertEquals(listOf(op.invalid(StatusCheckError.UNSUPPORTED_SDK_VERSION)), run(op))
        }
        // The version check stops every job before any request or store activity.
        assertEquals(emptyList<Int>(), commands())
        assertEquals(emptyList<Any>(), PluginGlue.otherStartedActivities)
    }

    @Test
    fun missingPluginGoesToInstallFirstThenRunsOrReportsNotInstalled() {
        val listing = "market://details?id=$pkg"
        for ((op, expected) in opsOnKnownRecords()) {
            // The store installs the plugin: the same request then runs once.
            shadowOf(context.packageManager).deletePackage(pkg)
            PluginGlue.otherStartedActivities.clear()
            PluginStubState.requests.clear()
            // Installs the plugin and announces a new package (replaced = false) as soon as the
            // listing is started.
            PluginGlue.onOtherActivity = {
                PluginGlue.installPlugin(context, pkg)
                PluginGlue.announce(context, pkg, replaced = false)
            }
            assertEquals(listOf(expected), run(op))
            assertEquals(listOf(listing), PluginGlue.otherStartedActivities.map { it.dataString })
            // One request with the job's command, sent after the install.
            assertEquals(listOf(op.command), commands())

            // Nothing is installed before the wait ends: NOT_INSTALLED and no request.
            shadowOf(context.packageManager).deletePackage(pkg)
            PluginGlue.otherStartedActivities.clear()
            PluginStubState.requests.clear()
            PluginGlue.onOtherActivity = null
            // Called while the job is still waiting on the install, so no callback has arrived
            // yet.
            val calls = run(op)
            assertEquals(emptyList<Any?>(), calls)
            // Advancing the clock by INSTALL_TIMEOUT_MILLIS ends the wait; the callback then lands
            // in the same calls list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WeldaRia.INSTALL_TIMEOUT_MILLIS))
            PluginGlue.runUntilIdle()
            assertEquals(listOf(op.invalid(StatusCheckError.NOT_INSTALLED)), calls)
            assertEquals(listOf(listing), PluginGlue.otherStartedActivities.map { it.dataString })
            // The job ends NOT_INSTALLED without a request ever reaching the plugin.
            assertEquals(emptyList<Int>(), commands())
        }
    }
}
