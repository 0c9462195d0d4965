/*
 * Navigation that goes only from the screen it is meant for, so a second tap while the first one
 * navigates does nothing.
 */
package com.tormetor.videocreator.util

import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections

fun NavController.navigateSafe(@IdRes action: Int, @IdRes currentDestinationId: Int) {
    if (currentDestination?.id == currentDestinationId) navigate(action)
}

object NavUtils {
    fun navigateToAction(navController: NavController, @IdRes action: Int, @IdRes currentDestinationId: Int) =
        navController.navigateSafe(action, currentDestinationId)

    fun navigateToDirections(navController: NavController, dest: NavDirections, @IdRes currentDestinationId: Int) {
        if (navController.currentDestination?.id == currentDestinationId) navController.navigate(dest)
    }

    fun navigate(navController: NavController, directions: NavDirections, @IdRes currentDestinationId: Int) =
        navigateToDirections(navController, directions, currentDestinationId)
}
