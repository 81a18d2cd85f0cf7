/*
 * Wraps a stored receiver as a zero-argument function that calls dismissNotice, naming the method
 * and its JVM signature for reflection.
 */
package app.reality.capture

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [CaptureViewModel.dismissNotice]. */
internal class DismissNoticeRef19(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, CaptureViewModel::class.java, "dismissNotice", "dismissNotice()V", 0),
    Function0<Any?> {

  /**
   * The receiver is cast on every call, so a non-CaptureViewModel receiver throws
   * ClassCastException.
   */
  override fun invoke() {
    (this.receiver as CaptureViewModel).dismissNotice()
  }
}
