package io.weldaria.sdk_internal.hiddenApp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import io.weldaria.sdk.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CommunicationActivity : AppCompatActivity() {

    private var resultHandled = false

    companion object {
        private var callbackAction: (suspend (Bundle) -> Unit)? = null

        var ongoingRequest = AtomicBoolean(false)

      fun send(context: Context, bundle: Bundle , callback: suspend (Bundle) -> Unit) {
            // A second send while one is in flight returns here: no activity starts, the stored
            // callback is kept and the new callback is never called.
            if (ongoingRequest.get()) return

            ongoingRequest.set(true)
            // These extras go into every request and are forwarded with the rest of the bundle in
            // onCreate.
            bundle.putString("versionName", "2.1.84")
            bundle.putInt("versionCode", 108)

            val intent = Intent(context, CommunicationActivity::class.java)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            callbackAction = callback
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Only API 26 gets NOSENSOR. Every other level locks the current orientation. This is set
        // before super.onCreate.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
             SCREEN_ORIENTATION_NOSENSOR
         } else {
             SCREEN_ORIENTATION_LOCKED
         }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_communication)

        // AndroidX requires result callers to be registered before the activity reaches STARTED,
        // so this cannot move out of onCreate.
        val resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                ongoingRequest.set(false)
                // The callback is only handed the returned extras on RESULT_OK. Other codes just
                // clear the flag and finish, and onPause then hands it an empty result.
                if (result.resultCode == Activity.RESULT_OK) {
                    // Marked so that onPause, as the activity finishes, does not report again.
                    resultHandled = true
                    val callback = callbackAction
                    // Not lifecycleScope: what the result starts (a login, an install, the repeated
                    // request) must outlive this finishing activity.
                    CoroutineScope(Dispatchers.Main).launch {
                        callback?.invoke(result?.data?.extras ?: Bundle())
                    }
                }
                finish()
            }
        val bundle = intent?.extras ?: Bundle()
        // The extras carry the target package under "paymentPlugin" and are forwarded unchanged.
        // Without it nothing is sent: an implicit intent could reach any app declaring the action.
        val plugin = bundle.getString("paymentPlugin") ?: run { finish(); return }
        val intent = Intent("weldaria.payment.plugin.v1").apply {
            setPackage(plugin)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            putExtras(bundle)
        }
        // A recreated activity (saved state) already launched the plugin; its result still comes
        // to the launcher registered above.
        if (savedInstanceState == null) resultLauncher.launch(intent)
    }

    override fun onPause() {
        // Hands an empty result to the callback when the activity closes without a result
        if (isFinishing && !resultHandled) {
            CoroutineScope(Dispatchers.Main).launch {
                callbackAction?.invoke(Bundle())
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing here lets a later send start even when no result came back.
        ongoingRequest.set(false)
        super.onDestroy()
    }


}
