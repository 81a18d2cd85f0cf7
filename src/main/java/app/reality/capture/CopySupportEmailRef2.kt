/*
 * Presents copySupportEmail on a stored MainActivity receiver as a zero-argument function, with
 * owner, name and signature kept for reflection.
 */
package app.reality.capture

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [MainActivity.copySupportEmail]. */
internal class CopySupportEmailRef2(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "copySupportEmail", "copySupportEmail()V", 0),
    Function0<Any?> {
    /**
     * Fails with ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() = (receiver as MainActivity).copySupportEmail()
}
