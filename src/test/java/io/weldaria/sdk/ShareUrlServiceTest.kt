/*
 * Checks that WeldaRia shares a URL through ShareUrlService. startShareUrlService enables the
 * service's component and starts it with the URL in the "url" extra. The service answers reader
 * commands given to processCommandApdu. stopShareUrlService or the optional timeout stops the
 * service and disables the component. Robolectric only records started and stopped services, so
 * the tests read those records and build and destroy the service themselves with
 * Robolectric.buildService.
 */
package io.weldaria.sdk

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.utils.hexStringToByteArray
import io.weldaria.sdk_internal.utils.shareUrl.ShareUrlService
import io.weldaria.sdk_internal.utils.toHexString
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareUrlServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val listener = object : ShareUrlServiceListener {
        override fun onCreated() { events += "created" }
        override fun onProcessed(success: Boolean) { events += "processed $success" }
        override fun onDestroyed() { events += "destroyed" }
    }
    private val component = ComponentName(app, ShareUrlService::class.java)

    private fun sdk() = WeldaRia(
        app, AuthenticationData.Jwt("jwt"), Locale.ENGLISH, DataEnvironments.SANDBOX,
        UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
    )

    /**
     * Turns the hex command into bytes, passes no extras and returns the reply as hex, so commands
     * and replies compare as strings.
     */
    private fun ShareUrlService.send(hex: String) =
        processCommandApdu(hex.hexStringToByteArray(), null).toHexString()

    @Test
    fun sharesTheUrlAsAType4TagAndStops() {
        val url = "https://pay.example/r/42"
        val sdk = sdk()
        // No timeout, so only stopShareUrlService ends this share.
        sdk.startShareUrlService(url, null, listener)

        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(component)
        )
        // Takes the start intent Robolectric recorded. The service is only created by buildService
        // below, and startCommand delivers that intent with its URL.
        val started = shadowOf(app).nextStartedService
        assertEquals(url, started.getStringExtra("url"))
        val controller = Robolectric.buildService(ShareUrlService::class.java, started).create()
            .startCommand(0, 1)
        val service = controller.get()

        assertEquals("9000", service.send("00a4040007d276000085010100"))
        assertEquals("9000", service.send("00a4000c02e103"))
        assertEquals("000f20005400ff0406e104008000ff9000", service.send("00b000000f"))
        assertEquals("9000", service.send("00a4000c02e104"))
        // The first four hex digits of this reply give a length, which the next command appends as
        // two hex digits: a reply starting 001a gives 26 and sends 00b000021a.
        val length = service.send("00b0000002").substring(0, 4).toInt(16)
        val message = service.send("00b00002" + "%02x".format(length))
        assertTrue(message.endsWith("9000"))
        // The URL's ASCII bytes appear as they are inside the read message.
        assertTrue(message.contains(url.toByteArray(Charsets.US_ASCII).toHexString()))
        // A command outside this sequence is refused.
        assertEquals("6a81", service.send("00ca000000"))
        // A reader that selects by file id with P2 00 (no 0C) gets that file too.
        assertEquals("9000", service.send("00a4000002e103"))
        assertEquals("000f20005400ff0406e104008000ff9000", service.send("00b000000f"))

        // Robolectric records the stop without destroying the service, so the controller destroys
        // it to run the teardown and its destroyed event.
        sdk.stopShareUrlService()
        controller.destroy()
        assertEquals(component, shadowOf(app).nextStoppedService.component)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(component)
        )
        // Over the whole exchange the listener hears one success and one failure, and the
        // re-select after the refused command adds no event.
        assertEquals(
            listOf("created", "processed true", "processed false", "destroyed"),
            events
        )
    }

    @Test
    fun refusesEveryCommandWithoutUrlAndSelectOfAnotherAid() {
        // Built without a start intent, so the service has no URL. The listener is set after
        // create(), which is why "created" is missing from the events below.
        val service = Robolectric.buildService(ShareUrlService::class.java).create().get()
        ShareUrlService.setListener(listener)
        assertEquals("6a81", service.send("00a4040007d276000085010100"))

        // Even with a URL delivered, a select of another application id is refused, and an unknown
        // file id gets a different code.
        service.onStartCommand(android.content.Intent().putExtra("url", "https://pay.example"), 0, 1)
        assertEquals("6a81", service.send("00a4040007a000000003101000"))
        assertEquals("6a82", service.send("00a4000c02e105"))
        // Three refused commands give a single failure report.
        assertEquals(listOf("processed false"), events)
    }

    @Test
    fun timeoutStopsTheServiceAndDisablesIt() {
        sdk().startShareUrlService("https://pay.example", 1_000L, listener)
        // Drains the recorded start; the service is never built here, only the timeout is under
        // test.
        shadowOf(app).nextStartedService
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))

        assertEquals(component, shadowOf(app).nextStoppedService.component)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(component)
        )
    }

    @Test
    fun aShareStoppedByHandLeavesNoTimeoutToStopTheNextShare() {
        val sdk = sdk()
        sdk.startShareUrlService("https://pay.example/1", 1_000L, listener)
        // If the first share's timeout were still pending, idling past it would disable the
        // component while the second share runs.
        sdk.stopShareUrlService()
        sdk.startShareUrlService("https://pay.example/2", null, listener)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))

        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(component)
        )
    }
}
