/*
 * Checks that a proxy metadata string set on WeldaRia is sent as proxyMetaData in each plugin
 * request made after the call, and not in the request made before it. A setup request is driven to
 * idle first, then setProxyMetaData is called, then getUserSession and a second setup run. The
 * three recorded requests must read null, the JSON text and the JSON text again. The finally block
 * sets the value back to null even when the assertion fails.
 */
package io.weldaria.sdk

import io.weldaria.pluginstub.PluginGlue
import io.weldaria.pluginstub.PluginStubState
import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk_internal.data.DataEnvironments
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProxyMetaDataTest {

    @Test
    fun everyRequestAfterSetProxyMetaDataCarriesIt() {
        val context = RuntimeEnvironment.getApplication()
        PluginGlue.reset()
        PluginGlue.installPlugin(context, "io.weldaria.weldaria.sandbox")
        val weldaRia = WeldaRia(
            context, AuthenticationData.Jwt("jwt"), Locale.ENGLISH, DataEnvironments.SANDBOX,
            UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
        )
        // Both listeners ignore their callbacks; only the requests sent are checked.
        val setupListener = object : SetupListener {
            override fun onSetupCompleted() {}
            override fun onSetupFailed(failure: SetupFailure) {}
        }
        val sessionListener = object : CheckSessionListener {
            override fun getSessionInfo(sessionInfo: SessionInfo) {}
            override fun onSessionBusy(message: String) {}
            override fun onSessionFree() {}
            override fun onSessionFailed(failure: SessionFailure) {}
        }
        try {
            CoroutineScope(Dispatchers.Main).launch { weldaRia.setup(true, setupListener) }
            PluginGlue.runUntilIdle()
            // Set only after the first setup has run to idle, so the first request must lack it.
            weldaRia.setProxyMetaData("{\"proxy\":\"edge-1\"}")
            CoroutineScope(Dispatchers.Main).launch { weldaRia.getUserSession(sessionListener) }
            PluginGlue.runUntilIdle()
            CoroutineScope(Dispatchers.Main).launch { weldaRia.setup(true, setupListener) }
            PluginGlue.runUntilIdle()

            // Covers two kinds of request after the call, a session check and a setup, in the
            // order they were sent.
            assertEquals(
                listOf(null, "{\"proxy\":\"edge-1\"}", "{\"proxy\":\"edge-1\"}"),
                PluginStubState.requests.map { it.getString("proxyMetaData") }
            )
        } finally {
            weldaRia.setProxyMetaData(null)
        }
    }
}
