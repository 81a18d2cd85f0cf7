/*
 * Turns a receiver into a no-argument function value that routes to backToCamera, with owner, name
 * and signature recorded for reflection.
 */
package app.reality.capture

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [CaptureViewModel.backToCamera]. */
internal class BackToCameraRef11(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, CaptureViewModel::class.java, "backToCamera", "backToCamera()V", 0),
    Function0<Any?> {
    /**
     * The cast happens at call time; a receiver of any other type fails here.
     */
    override fun invoke() {
        (this.receiver as CaptureViewModel).backToCamera()
    }
}
