/*
 * Relays a payment request from the host app to an external payment plugin activity and hands back
 * its reply through a shared callback. send() sets a shared busy flag, adds version extras and
 * starts this activity. onCreate then forwards every extra to the plugin package named in the
 * paymentPlugin extra and waits for its result. A RESULT_OK reply is passed to callbackAction. The
 * busy flag is cleared on any result and again on destroy.
 */
package io.weldaria.sdk_internal.hiddenApp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.weldaria.sdk.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Only API 26 gets NOSENSOR; every other level locks the current orientation.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_communication)

        // creating result launcher to pass the result from payment plugin to customer app
        val resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                ongoingRequest.set(false)
                // Non-OK results skip the callback and leave requestId set.
                if (result.resultCode == Activity.RESULT_OK ) {
                    lifecycleScope.launch {
                        requestId = null
                        // A reply without extras reaches the callback as an empty Bundle.
                        callbackAction?.invoke(result.data?.extras ?: Bundle())
                    }
                }
                finish()
            }

        // sending data to payment plugin activity
        val extraData = intent.extras ?: Bundle()
        // Without the paymentPlugin extra nothing is sent: an intent not restricted to one package
        // could reach any app that declares the action.
        val plugin = extraData.getString("paymentPlugin") ?: run { finish(); return }
        val intent = Intent("weldaria.payment.plugin.v1").apply {
            `package` = plugin
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            putExtras(extraData)
        }
        requestId =
            intent.extras?.getString("localTransactionId")?.lowercase()
        // A recreated activity (saved state) already launched the plugin; its result still comes
        // to the launcher registered above.
        if (savedInstanceState == null) resultLauncher.launch(intent)
    }

    override fun onPause() {
        // Runs only when the activity is really closing, not on a plain pause.
        if (isFinishing) {
            lifecycleScope.launch {
                handlePause()
            }
        }

        super.onPause()
    }

    override fun onDestroy() {
        // Clears the guard so a destroyed activity cannot block later send() calls.
        ongoingRequest.set(false)
        super.onDestroy()
    }

    companion object {
        var ongoingRequest = AtomicBoolean(false)
        var requestId: String? = null
        var callbackAction: (suspend (Bundle) -> Unit)? = null

        // Starts this activity with the bundle, unless a request is already running.
        fun send(context: Context, bundle: Bundle, callback: suspend (Bundle) -> Unit) {
            if (ongoingRequest.get()) {
                return
            }
            ongoingRequest.set(true)

            // These extras travel on to the plugin, because onCreate copies every extra.
            bundle.putString("versionName", "2.1.98")
            bundle.putInt("versionCode", 125)

            CommunicationActivity::class.java.let { activityClass ->
                val flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val intent = Intent(context, activityClass)

                intent.putExtras(bundle)

                intent.addFlags(flags)
                context.startActivity(intent)

                // The callback is stored only after the start request and is shared by every
                // instance.
                callbackAction = callback
            }
        }
    }
}
