/*
 * Suspends while the Material3 drawer opens, so it must run inside a coroutine.
 */
package app.reality.capture

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
