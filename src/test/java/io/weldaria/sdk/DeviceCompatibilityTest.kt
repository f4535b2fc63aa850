/*
 * Checks deviceCompatibility under Robolectric by changing the shadowed device before each call.
 * Each test turns NFC off, sets Build.MODEL and sometimes SDK_INT, then calls check. check builds
 * a SANDBOX WeldaRia, launches the call on the main dispatcher and collects, in order, what the
 * listener received. The tests compare that whole list, so an extra or repeated callback fails
 * them as well as a wrong one.
 */
package io.weldaria.sdk

import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.listeners.CompatibilityListener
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceCompatibilityTest {

    private fun check(): List<Any> {
        val context = RuntimeEnvironment.getApplication()
        val weldaRia = WeldaRia(
            context, AuthenticationData.Jwt("jwt"), Locale.ENGLISH, DataEnvironments.SANDBOX,
            UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
        )
        val calls = mutableListOf<Any>()
        CoroutineScope(Dispatchers.Main).launch {
            weldaRia.deviceCompatibility(object : CompatibilityListener {
                override fun onDeviceCompatible() { calls += "compatible" }
                override fun onDeviceIncompatible(failure: CompatibilityFailure) { calls += failure }
            })
        }
        // Idling the main looper runs the launched coroutine and the work it queues there, so the
        // list is filled before it is returned; a listener call made after this point would be
        // missed.
        shadowOf(Looper.getMainLooper()).idle()
        return calls
    }

    /**
     * All three tests report NFC absent, so only the model and the SDK level differ between them.
     */
    private fun withoutNfc() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC, false)
    }

    private fun incompatible(vararg reasons: DeviceCompatibility) =
        CompatibilityFailure.Incompatible(reasons.toList())

    @Test
    fun listedModelIsCompatible() {
        withoutNfc()
        // Even with NFC off, model P12 is expected to give only the compatible call, with no
        // failure.
        ShadowBuild.setModel("P12")
        assertEquals(listOf("compatible"), check())
    }

    @Test
    fun unlistedModelWithoutNfcIsIncompatible() {
        withoutNfc()
        ShadowBuild.setModel("Unlisted-Phone")
        assertEquals(listOf(incompatible(DeviceCompatibility.UNSUPPORTED_NFC)), check())
    }

    @Test
    fun belowAndroid8IsIncompatible() {
        withoutNfc()
        ShadowBuild.setModel("Unlisted-Phone")
        val sdkInt = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so reflection sets it; 25 is below API 26, and both
        // reasons are expected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            assertEquals(
                listOf(incompatible(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK, DeviceCompatibility.UNSUPPORTED_NFC)),
                check()
            )
        } finally {
            // Restored in finally, so a failed assertion does not leave the changed level for
            // later tests in the same run.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
    }
}
