package io.weldaria.sdk_internal.utils

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * @param viewBindingFactory is passing ViewBinding.bind() method as parameter.
 *For example:
 * private val binding: FragmentMainBinding by viewBinding(FragmentMainBinding::bind)
 * */
fun <T : ViewBinding> Fragment.viewBinding(viewBindingFactory: (View) -> T) = FragmentViewBindingDelegate(
    fragment = this, viewBindingFactory = viewBindingFactory
)
