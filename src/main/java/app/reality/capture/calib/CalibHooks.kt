/*
 * Provides calibration hooks whose members all ignore their arguments, so callers can reach them
 * unconditionally and get back no UI, no stored state and no metadata.
 */
package app.reality.capture.calib

import android.content.Context
import androidx.compose.runtime.Composable
import java.io.File

/**
 * No-op calibration hooks: the consent / session-label prompts never display, and the
 * sidecar metadata JSON stays null.
 */
object CalibHooks {
    /**
     * Compile-time constant, so checks against it can be folded away at build time.
     */
    const val ENABLED = false

    fun needsConsent(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean = false

    /**
     * Emits no content and never invokes onDone, so any flow waiting on that callback would not
     * advance.
     */
    @Composable
    fun ConsentUi(@Suppress("UNUSED_PARAMETER") ctx: Context, @Suppress("UNUSED_PARAMETER") onDone: () -> Unit) = Unit

    @Composable
    fun ExtrasUi(@Suppress("UNUSED_PARAMETER") ctx: Context) = Unit

    /**
     * Returns the same value whatever saveSessionLabel was given, because that call stores
     * nothing.
     */
    fun sessionLabel(@Suppress("UNUSED_PARAMETER") ctx: Context): String = ""

    fun saveSessionLabel(
        @Suppress("UNUSED_PARAMETER") ctx: Context,
        @Suppress("UNUSED_PARAMETER") label: String,
    ) = Unit

    @Composable
    fun ResultExtrasUi(
        @Suppress("UNUSED_PARAMETER") ctx: Context,
        @Suppress("UNUSED_PARAMETER") file: File?,
        @Suppress("UNUSED_PARAMETER") entryId: String,
    ) = Unit

    @Composable
    fun DetailExtrasUi(
        @Suppress("UNUSED_PARAMETER") ctx: Context,
        @Suppress("UNUSED_PARAMETER") entryId: String,
    ) = Unit

    fun metaForCapture(
        @Suppress("UNUSED_PARAMETER") ctx: Context,
        @Suppress("UNUSED_PARAMETER") media: File,
    ): String? = null

    fun metaForVariant(
        @Suppress("UNUSED_PARAMETER") ctx: Context,
        @Suppress("UNUSED_PARAMETER") media: File,
        @Suppress("UNUSED_PARAMETER") parentEntryId: String,
        @Suppress("UNUSED_PARAMETER") transport: String,
    ): String? = null
}
