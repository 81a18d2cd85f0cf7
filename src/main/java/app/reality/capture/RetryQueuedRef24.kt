/*
 * Adapts retryQueued into a Function1 over a String, forwarding the argument to the stored
 * receiver under the recorded name and signature.
 */
package app.reality.capture

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [CaptureViewModel.retryQueued]. */
internal class RetryQueuedRef24(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, CaptureViewModel::class.java, "retryQueued", "retryQueued(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    /**
     * The argument is passed through as is; the cast fails if the receiver is not a
     * CaptureViewModel.
     */
    override fun invoke(p1: String) {
        (this.receiver as CaptureViewModel).retryQueued(p1)
    }
}
