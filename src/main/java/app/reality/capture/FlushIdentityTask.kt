package app.reality.capture

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/** Flushes the identity once the drawer is closed. */
internal class FlushIdentityTask(
    private val drawerState: DrawerState,
    private val vm: CaptureViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Checked once at launch; an open drawer skips the flush without retrying.
        if (drawerState.isClosed) vm.flushIdentity()
    }
}
