// Stand-in for the system (Android's package manager and activity launching) under Robolectric, used by the tests and the example.
package io.weldaria.pluginstub

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import io.weldaria.sdk_internal.hiddenApp.CommunicationActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system's part: installs the stand-in as a plugin package, announces package changes,
 * and runs the activities the SDK starts (CommunicationActivity, then the stand-in for its plugin
 * intent, returning the stand-in's result). Call everything on the test's main thread.
 */
object PluginGlue {
    private const val ROUND_MILLIS = 20L
    private const val QUIET_ROUNDS = 10

    /** Activities started that are neither CommunicationActivity nor the plugin (e.g. the store listing). */
    val otherStartedActivities = mutableListOf<Intent>()

    /** Called for each such activity, e.g. to play the store: install or update, then [announce]. */
    var onOtherActivity: ((Intent) -> Unit)? = null

    /** Plugin intents the SDK started. */
    val pluginLaunches = mutableListOf<Intent>()

    /** When set, the system recreates CommunicationActivity (a configuration change) while the plugin is in front. */
    var recreateCommunicationActivity = false

    fun reset() {
        otherStartedActivities.clear()
        onOtherActivity = null
        pluginLaunches.clear()
        recreateCommunicationActivity = false
        PluginStubState.reset()
        CommunicationActivity.ongoingRequest.set(false)
    }

    fun installPlugin(context: Context, packageName: String) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        }
        // Robolectric marks a deleted package for good and reports it not installed: clear the mark.
        shadowOf(context.packageManager).deletedPackages.remove(packageName)
        shadowOf(context.packageManager).installPackage(info)
        val intent = Intent("pluginService").setPackage(packageName)
        val service = Robolectric.buildService(PluginStubService::class.java, intent).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(packageName, PluginStubService::class.java.name), service.onBind(intent)
        )
        // As on a device: unbindService does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    fun announce(context: Context, packageName: String, replaced: Boolean) {
        val action = if (replaced) Intent.ACTION_PACKAGE_REPLACED else Intent.ACTION_PACKAGE_ADDED
        context.sendBroadcast(Intent(action, Uri.parse("package:$packageName")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idles the main looper and serves started activities until nothing new happened for
     * [QUIET_ROUNDS] rounds (the SDK hops to Dispatchers.IO, hence the short sleeps) or until
     * [timeoutMillis] passed.
     */
    fun runUntilIdle(timeoutMillis: Long = 10_000) {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMillis
        var quiet = 0
        while (quiet < QUIET_ROUNDS && System.currentTimeMillis() < deadline) {
            val busy = !looper.isIdle
            looper.idle()
            val started = shadowOf(app).nextStartedActivity
            when {
                started == null -> {
                    quiet = if (busy) 0 else quiet + 1
                    Thread.sleep(ROUND_MILLIS)
                }
                started.component?.className == CommunicationActivity::class.java.name -> {
                    quiet = 0
                    exchange(started)
                }
                // Served through the CommunicationActivity's started-for-result record.
                started.action == PluginStubActivity.PLUGIN_ACTION -> {
                    quiet = 0
                    pluginLaunches += started
                }
                else -> {
                    quiet = 0
                    otherStartedActivities += started
                    onOtherActivity?.invoke(started)
                }
            }
        }
    }

    private fun exchange(commIntent: Intent) {
        // CommunicationActivity.send stores its callback just after starting the activity; a real
        // launch takes longer than that.
        Thread.sleep(ROUND_MILLIS)
        val looper = shadowOf(Looper.getMainLooper())
        val comm = Robolectric.buildActivity(CommunicationActivity::class.java, commIntent).setup()
        if (recreateCommunicationActivity) comm.recreate()
        val forResult = shadowOf(comm.get()).nextStartedActivityForResult ?: return
        val pluginIntent = forResult.intent
        var code = Activity.RESULT_CANCELED
        var data: Intent? = null
        // The system delivers the plugin intent only to an installed plugin package.
        if (isInstalled(pluginIntent.`package`)) {
            val stub = Robolectric.buildActivity(PluginStubActivity::class.java, Intent(pluginIntent)).setup()
            code = shadowOf(stub.get()).resultCode
            data = shadowOf(stub.get()).resultIntent
            stub.pause().stop().destroy()
        }
        shadowOf(comm.get()).receiveResult(pluginIntent, code, data)
        // The system pauses the finished activity a moment later: let the result's callback run.
        repeat(3) { looper.idle(); Thread.sleep(ROUND_MILLIS) }
        looper.idle()
        // After finish() the system pauses, then stops and destroys the activity.
        comm.pause()
        looper.idle()
        comm.stop().destroy()
        looper.idle()
    }

    private fun isInstalled(packageName: String?): Boolean = packageName != null && try {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
