/*
 * Adapts deleteCapture into a one-argument function value. The String argument is passed through
 * unchanged to the stored receiver.
 */
package app.reality.capture

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [CaptureViewModel.deleteCapture]. */
internal class DeleteCaptureRef17(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, CaptureViewModel::class.java, "deleteCapture", "deleteCapture(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {

  /**
   * The receiver is cast on each call, so a receiver of the wrong type throws here.
   */
  override fun invoke(p1: String) {
    (this.receiver as CaptureViewModel).deleteCapture(p1)
  }
}
