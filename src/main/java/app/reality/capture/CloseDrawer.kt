/*
 * Suspends until the Material3 drawer finishes closing, so it must be called from within a
 * coroutine.
 */
package app.reality.capture

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()
