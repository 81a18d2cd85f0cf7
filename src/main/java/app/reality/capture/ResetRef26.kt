/*
 * Exposes reset on a stored receiver as a Function0 and records the method's owner, name and
 * signature for reflection.
 */
package app.reality.capture

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [CaptureViewModel.reset]. */
internal class ResetRef26(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, CaptureViewModel::class.java, "reset", "reset()V", 0),
    Function0<Any?> {
    /**
     * Casts the receiver on each call; a receiver of any other type throws here.
     */
    override fun invoke() {
        (this.receiver as CaptureViewModel).reset()
    }
}
