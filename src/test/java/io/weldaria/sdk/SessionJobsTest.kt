package io.weldaria.sdk

import android.content.Context
import android.os.Build
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import io.weldaria.pluginstub.PluginGlue
import io.weldaria.pluginstub.PluginStubActivity
import io.weldaria.pluginstub.PluginStubState
import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.AppUpdateRequired
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.NfcDisable
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.NoConnectivity
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes.PhoneStateDisabled
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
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

/** setup (install, login), getUserSession and logout, through WeldaRia and the plugin stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the callback arguments in order: plain strings for events without data (a busy session
     * adds its message after "busy: "), and the failure or SessionInfo objects themselves, so a
     * test compares one mixed list with assertEquals.
     */
    private val calls = mutableListOf<Any>()

    private val setupListener = object : SetupListener {
        override fun onSetupCompleted() { calls += "setupCompleted" }
        override fun onSetupFailed(failure: SetupFailure) { calls += failure }
    }
    private val sessionListener = object : CheckSessionListener {
        override fun getSessionInfo(sessionInfo: SessionInfo) { calls += sessionInfo }
        override fun onSessionBusy(message: String) { calls += "busy: $message" }
        override fun onSessionFree() { calls += "free" }
        override fun onSessionFailed(failure: SessionFailure) { calls += failure }
    }
    private val logoutListener = object : LogoutListener {
        override fun onLogoutCompleted() { calls += "logoutCompleted" }
        override fun onLogoutFailed(failure: LogoutFailure) { calls += failure }
    }

    /**
     * Reset comes first. It clears PluginStubState, PluginGlue's recorded launches and hook, and
     * CommunicationActivity's ongoing-request flag, and only then is the package installed and its
     * service bound, so no test sees the requests or sessions of another.
     */
    @Before
    fun plugin() {
        PluginGlue.reset()
        PluginGlue.installPlugin(context, PLUGIN)
    }

    /**
     * Each call builds a separate SDK object over the same application context, so what one
     * instance writes to shared preferences is read by the next; the first test uses this to act
     * as a restarted host process.
     */
    private fun newWeldaRia() = WeldaRia(
        context, AuthenticationData.Jwt("host-jwt"), Locale.ENGLISH, DataEnvironments.SANDBOX,
        UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
    )

    /** Runs [op] as a host does and returns the listener calls; [endInstallWait] lets install() time out. */
    private fun run(endInstallWait: Boolean = false, op: suspend () -> Unit): List<Any> {
        // Cleared on each call so the returned list holds only this operation's callbacks.
        calls.clear()
        // Launching on Dispatchers.Main only posts the coroutine to the main looper; it makes
        // progress as runUntilIdle idles that looper and serves the CommunicationActivity and
        // plugin launches the SDK starts.
        CoroutineScope(Dispatchers.Main).launch { op() }
        PluginGlue.runUntilIdle()
        if (endInstallWait) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WeldaRia.INSTALL_TIMEOUT_MILLIS))
            PluginGlue.runUntilIdle()
        }
        // A copy, so the next helper call clearing `calls` does not change a list a test already
        // holds.
        return calls.toList()
    }

    private fun setup(w: WeldaRia, endInstallWait: Boolean = false) = run(endInstallWait) { w.setup(true, setupListener) }
    private fun session(w: WeldaRia, endInstallWait: Boolean = false) = run(endInstallWait) { w.getUserSession(sessionListener) }
    private fun logout(w: WeldaRia, endInstallWait: Boolean = false) = run(endInstallWait) { w.logout(true, logoutListener) }

    /**
     * Null until the SDK has written the key; after a logout the tests expect an empty string
     * instead.
     */
    private fun storedSession() = context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
        .getString("login_session_uuid", null)

    /**
     * Command codes of every request PluginStubActivity accepted since the last reset, in order; a
     * launch that never reached an installed plugin adds nothing.
     */
    private fun commands() = PluginStubState.requests.map { it.getInt("requestCommand") }

    /**
     * Each other activity the SDK started, as its action and data URI joined by a space, which is
     * how the store-listing expectation is written.
     */
    private fun storeListings() = PluginGlue.otherStartedActivities.map { "${it.action} ${it.data}" }

    /**
     * Robolectric then reports the package as not installed; PluginGlue.installPlugin clears that
     * mark, so a later install works again.
     */
    private fun uninstallPlugin() = shadowOf(context.packageManager).deletePackage(PLUGIN)

    @Test
    fun setupLogsInAndTheIssuedSessionIsStoredAndSentByTheNextRequest() {
        assertEquals(listOf("setupCompleted"), setup(newWeldaRia()))
        // single() also asserts that the first login issued exactly one session.
        val issued = PluginStubState.sessions.single()
        assertEquals(issued, storedSession())
        assertEquals("host-jwt", PluginStubState.requests.single().getString("jwt"))

        // A new WeldaRia (a new process of the host) restores the session and sends it.
        assertEquals(listOf("setupCompleted"), setup(newWeldaRia()))
        // Each setup sent exactly one login and nothing else was requested.
        assertEquals(listOf(LOGIN, LOGIN), commands())
        assertEquals(issued, PluginStubState.requests.last().getString("loginSessionUuid"))
    }

    /**
     * WorkManager creates workers from their class, so this one is a public nested class with the
     * (Context, WorkerParameters) constructor; the one-hour delay below keeps it from running at
     * all during the test.
     */
    class HostWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork() = Result.success()
    }

    @Test
    fun startingCancelsTheSdksLeftoverUpdateWorkButNotTheHostsWork() {
        // A real WorkManager on its own single-thread executor; setDelegate makes
        // WorkManager.getInstance return this instance, and the finally block clears it so later
        // tests do not see it.
        val workManager = WorkManagerImpl(
            context, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())
        )
        WorkManagerImpl.setDelegate(workManager)
        try {
            // Waiting on the enqueue result makes sure each request is stored before the SDK is
            // created; the one-hour delay keeps both ENQUEUED unless something cancels them.
            fun enqueue(tag: String) = OneTimeWorkRequest.Builder(HostWorker::class.java).addTag(tag)
                .setInitialDelay(1, TimeUnit.HOURS).build().also { workManager.enqueue(it).result.get() }
            // Null when WorkManager no longer knows the id.
            fun state(id: UUID) = workManager.getWorkInfoById(id).get()?.state
            val hostWork = enqueue("host-sync")
            // Tagged with the SDK worker's class name; the host's request differs only in its tag.
            val leftover = enqueue("io.weldaria.sdk_internal.workers.UpdateWorker")

            // Only the constructor runs. Cancellation does not complete on the test thread, so the
            // leftover's state is polled every 20 ms for up to five seconds.
            newWeldaRia()
            val deadline = System.currentTimeMillis() + 5_000
            while (state(leftover.id) == WorkInfo.State.ENQUEUED && System.currentTimeMillis() < deadline) Thread.sleep(20)

            assertEquals(WorkInfo.State.ENQUEUED, state(hostWork.id))
            // The leftover passes if it is cancelled or no longer found at all.
            assertEquals(true, state(leftover.id) in listOf(null, WorkInfo.State.CANCELLED))
        } finally {
            WorkManagerImpl.setDelegate(null)
        }
    }

    @Test
    fun aMissingOrOutdatedPluginIsInstalledFromTheStoreAndTheOperationGoesOn() {
        val weldaRia = newWeldaRia()
        // Plays the store for every other launch. If an update was pending, it drops the
        // update-required health-check error and announces a replaced package. Otherwise it
        // installs the plugin again and announces an added one.
        PluginGlue.onOtherActivity = {
            val update = PluginStubState.healthCheckErrors.remove(APP_UPDATE_REQUIRED)
            if (!update) PluginGlue.installPlugin(context, PLUGIN)
            PluginGlue.announce(context, PLUGIN, replaced = update)
        }

        // Uninstalled first, so setup has to open the store listing before any login can reach the
        // stub.
        uninstallPlugin()
        assertEquals(listOf("setupCompleted"), setup(weldaRia))
        assertEquals(listOf("android.intent.action.VIEW market://details?id=$PLUGIN"), storeListings())
        assertEquals(PluginStubState.sessions.single(), storedSession())

        // The plugin asks for an update at login: update it, then the login is repeated.
        PluginStubState.healthCheckErrors += APP_UPDATE_REQUIRED
        // The first login gets the update-required error and still counts as a command. The store
        // callback then clears the error and the repeated login succeeds, which is why three
        // logins appear in the final list.
        assertEquals(listOf("setupCompleted"), setup(weldaRia))

        uninstallPlugin()
        // getUserSession and logout each also start from an uninstalled plugin and still complete
        // once the store callback reinstalls it.
        assertEquals(listOf(PluginStubState.user), session(weldaRia))
        uninstallPlugin()
        assertEquals(listOf("logoutCompleted"), logout(weldaRia))

        // Four listings: one for each uninstalled start of setup, getUserSession and logout, plus
        // one for the update.
        assertEquals(4, storeListings().size)
        assertEquals(listOf(LOGIN, LOGIN, LOGIN, CHECK_SESSION, LOGOUT), commands())
    }

    @Test
    fun whenTheInstallWaitEndsWithNothingInstalledTheListenerHearsNotInstalled() {
        val weldaRia = newWeldaRia()
        uninstallPlugin()
        // No store callback is set here, so nothing gets installed and each operation ends only
        // once the wait expires.
        assertEquals(listOf(SetupFailure.NotInstalled), setup(weldaRia, endInstallWait = true))
        assertEquals(listOf(SessionFailure.InvalidStatus(listOf(NOT_INSTALLED))), session(weldaRia, endInstallWait = true))
        assertEquals(listOf(LogoutFailure.InvalidStatus(listOf(NOT_INSTALLED))), logout(weldaRia, endInstallWait = true))
        // The plugin never ran, so none of the three calls recorded a request.
        assertEquals(emptyList<Int>(), commands())

        // Installed but out of date, and the update never comes.
        PluginGlue.installPlugin(context, PLUGIN)
        PluginStubState.healthCheckErrors += APP_UPDATE_REQUIRED
        // The login is refused with the update error and the store is opened. No update is
        // announced before the wait expires, and setup then reports the same NOT_INSTALLED status.
        assertEquals(listOf(SetupFailure.InvalidStatus(listOf(NOT_INSTALLED))), setup(weldaRia, endInstallWait = true))
        assertEquals(listOf(LOGIN), commands())
        // Three listings from the uninstalled calls above plus this update one; the list is only
        // cleared by reset.
        assertEquals(4, storeListings().size)
    }

    @Test
    fun aRefusedLoginFailsSetupUnlessTheMessageSaysAlready() {
        val weldaRia = newWeldaRia()
        // The three health-check errors come back as StatusCheckError values in the same order.
        PluginStubState.healthCheckErrors += listOf(NfcDisable.id, NoConnectivity.id, PhoneStateDisabled.id)
        assertEquals(
            listOf(SetupFailure.InvalidStatus(listOf(
                StatusCheckError.NFC_DISABLED, StatusCheckError.CONNECTIVITY_UNAVAILABLE, StatusCheckError.PHONE_STATE_DISABLED
            ))),
            setup(weldaRia)
        )
        // Cleared because the stub answers every command other than check-session with these
        // errors as long as any are present.
        PluginStubState.healthCheckErrors.clear()

        // The stub sends this message once and then clears it, so only the next setup is refused.
        PluginStubState.serverMessage = "Invalid credentials"
        assertEquals(listOf(SetupFailure.AuthenticationFailed("Invalid credentials")), setup(weldaRia))

        PluginStubState.serverMessage = "User Already logged in"
        // The stub's reply has the same shape as the refused one above, not succeeded plus a
        // message, so only the message text makes this setup complete.
        assertEquals(listOf("setupCompleted"), setup(weldaRia))

        // None of the three logins returned a session id, so nothing was stored and the stub holds
        // no session.
        assertEquals(null, storedSession())
        assertEquals(emptySet<String>(), PluginStubState.sessions)
    }

    @Test
    fun getUserSessionReportsTheUserAndMerchantOfTheSession() {
        val weldaRia = newWeldaRia()
        PluginStubState.user = SessionInfo("Huda", "+966511111111", "huda@shop.test", "20000002", "Huda's Shop", "متجر هدى")
        setup(weldaRia)
        // The expected value is read after setup, so anything the stub's login copied into its
        // user is included.
        assertEquals(listOf(PluginStubState.user), session(weldaRia))
        assertEquals(CHECK_SESSION, commands().last())
    }

    @Test
    fun getUserSessionWithoutASessionIsBusyOrFree() {
        val weldaRia = newWeldaRia()
        // With no session and no connected package the stub's reply is empty, which the SDK
        // reports as free.
        assertEquals(listOf("free"), session(weldaRia))
        // Another package holding the connection makes the stub name it in its reply, and the busy
        // message carries that name.
        PluginStubState.connectedPackage = "com.other.host"
        assertEquals(listOf("busy: Already connected to com.other.host"), session(weldaRia))
    }

    @Test
    fun logoutEndsTheSessionAndStoresAnEmptyOne() {
        val weldaRia = newWeldaRia()
        setup(weldaRia)
        val issued = storedSession()
        assertEquals(listOf("logoutCompleted"), logout(weldaRia))
        assertEquals(issued, PluginStubState.requests.last().getString("loginSessionUuid"))
        // Ending the session stores an empty string rather than removing the key.
        assertEquals("", storedSession())
        assertEquals(emptySet<String>(), PluginStubState.sessions)
    }

    @Test
    fun aRefusedLogoutIsAlreadyLoggedOutOrAGeneralFailure() {
        val weldaRia = newWeldaRia()
        // With nothing stored the stub answers not-logged-in, which the SDK reports as
        // AlreadyLoggedOut; the request still reaches the stub, as the first LOGOUT in the command
        // list shows.
        assertEquals(listOf(LogoutFailure.AlreadyLoggedOut), logout(weldaRia))

        setup(weldaRia)
        val issued = storedSession()
        // A server message on logout carries neither logout flag. The SDK reports it as a general
        // failure and keeps the stored session.
        PluginStubState.serverMessage = "Server unreachable"
        assertEquals(listOf(LogoutFailure.GeneralFailure), logout(weldaRia))
        assertEquals(issued, storedSession())
        assertEquals(listOf(LOGOUT, LOGIN, LOGOUT), commands())
    }

    @Test
    fun belowAndroid8GetUserSessionAndLogoutReportUnsupportedSdkVersion() {
        val weldaRia = newWeldaRia()
        val sdkInt = Build.VERSION.SDK_INT
        // Forced to API 25 by reflection and restored in finally so the value does not carry into
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            val unsupported = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
            assertEquals(listOf(SessionFailure.InvalidStatus(unsupported)), session(weldaRia))
            assertEquals(listOf(LogoutFailure.InvalidStatus(unsupported)), logout(weldaRia))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
        // Both calls are rejected before any request reaches the plugin.
        assertEquals(emptyList<Int>(), commands())
    }

    private companion object {
        /**
         * The package the tests install, and the one the SDK is expected to send to the store for
         * with the SANDBOX environment used here.
         */
        const val PLUGIN = "io.weldaria.weldaria.sandbox"
        val APP_UPDATE_REQUIRED = AppUpdateRequired.id
        const val LOGIN = PluginStubActivity.LOGIN
        const val LOGOUT = PluginStubActivity.LOGOUT
        const val CHECK_SESSION = PluginStubActivity.CHECK_SESSION
        val NOT_INSTALLED = StatusCheckError.NOT_INSTALLED
    }
}
