/*
 * Guards NavController calls so they run only when they can succeed from the current position.
 * Both navigateSafely overloads look up the action on the current destination, find the graph that
 * owns it, and navigate only if the action's target is a node of that graph. The up and pop
 * helpers act only while the given fragment is still added.
 */
package io.weldaria.sdk_internal.utils

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavGraph

internal fun NavController.navigateSafely(direction: NavDirections, fragment: Fragment? = null) {
    currentDestination?.getAction(direction.actionId)?.let {
        val destinationId = it.destinationId.orZero()
        // A graph destination is searched itself; any other destination is searched through its
        // parent graph.
        val currentNode = if (currentDestination is NavGraph) {
            currentDestination as NavGraph
        } else {
            currentDestination!!.parent
        }
        if (destinationId != 0 && currentNode?.findNode(destinationId) != null) {
            if (fragment != null) {
                // A fragment that is no longer added skips navigation silently.
                if (fragment.isAdded) {
                    navigate(direction)
                }
            } else {
                navigate(direction)
            }

        }
    }
}

internal fun NavController.navigateSafely(@IdRes resId: Int, bundle: Bundle? = null) {
    currentDestination?.getAction(resId)?.let {
        val destinationId = it.destinationId.orZero()
        val currentNode = if (currentDestination is NavGraph) {
            currentDestination as NavGraph
        } else {
            currentDestination!!.parent
        }
        if (destinationId != 0 && currentNode?.findNode(destinationId) != null) {
            if (bundle != null) {
                navigate(resId, bundle)
            } else {
                navigate(resId)
            }
        }
    }
}


internal fun NavController.navigateUpSafely(fragment: Fragment) {
    if (fragment.isAdded) {
        this.navigateUp()
    }
}

internal fun NavController.popBackStackSafely(fragment: Fragment) {
    if (fragment.isAdded) {
        this.popBackStack()
    }
}

fun Int?.orZero() = this ?: 0
