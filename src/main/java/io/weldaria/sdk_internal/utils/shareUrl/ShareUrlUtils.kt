/*
 * Turns the URL-sharing NFC service on and off: starting enables its component, registers the
 * listener, passes the URL through an intent extra and can schedule an automatic stop. Stopping
 * ends the service and disables the component again.
 */
package io.weldaria.sdk_internal.utils.shareUrl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener

/** Holds the pending timeout stop, so that a new share drops the stop of an earlier one. */
private val timeoutHandler = Handler(Looper.getMainLooper())

fun Context.startShareUrlService(
    url: String,
    timeoutMillis: Long? = null,
    listener: ShareUrlServiceListener,
) {
    val componentName = ComponentName(this, ShareUrlService::class.java)
    packageManager.setComponentEnabledSetting(
        componentName,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP
    )


    ShareUrlService.setListener(listener)

    startService(
        Intent(this, ShareUrlService::class.java)
            .putExtra("url", url)
    )

    // Drops a pending stop from an earlier share so it cannot cut this one short; with a null
    // timeout the service runs until stopped explicitly.
    timeoutHandler.removeCallbacksAndMessages(null)
    timeoutMillis?.let {
        timeoutHandler.postDelayed({
            stopShareUrlService()
        }, it)
    }


}

fun Context.stopShareUrlService() {
    stopService(Intent(this, ShareUrlService::class.java))
    val componentName = ComponentName(this, ShareUrlService::class.java)

    packageManager.setComponentEnabledSetting(
        componentName,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )

}
