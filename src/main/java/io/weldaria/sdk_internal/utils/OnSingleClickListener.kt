package io.weldaria.sdk_internal.utils

import android.view.View

// Forwards only the first click; every later click is ignored.
abstract class OnSingleClickListener : View.OnClickListener {
    /**
     * Never reset, so one instance stays disabled for its whole lifetime.
     */
    private var enabled = true
    override fun onClick(v: View) {
        if (enabled) {
            enabled = false
            onOneClick(v)
        }
    }

    abstract fun onOneClick(v: View)
}
