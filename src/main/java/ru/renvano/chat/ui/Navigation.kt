/*
 * Provides the one way used to switch main sections, plus an extension form for call sites that
 * hold the controller.
 */
package ru.renvano.chat.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Switches to a main section: the back stack is cut back to the start destination with each
 * section's own stack saved, so returning to a section restores where it was left.
 */
internal fun navigateToTopLevel(nav: NavHostController, route: String) {
    nav.navigate(route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // A repeated tap on the current section does not stack a second copy.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Gives the extension a distinct JVM name, since it would otherwise clash with the top-level
 * function of the same signature.
 */
@JvmName("navigateToTopLevelExt")
internal fun NavHostController.navigateToTopLevel(route: String) = navigateToTopLevel(this, route)
