/*
 * Lets a view run a lambda on its first click only, by wrapping it in an OnSingleClickListener.
 */
package io.weldaria.sdk_internal.utils

import android.view.View

internal fun View.setOnSingleClickListener(doClick: (View) -> Unit) {

    setOnClickListener(object : OnSingleClickListener() {
        override fun onOneClick(v: View) {
            doClick(v)
        }
    })
}
