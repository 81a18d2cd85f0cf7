/*
 * Holds a receiver and exposes backToGallery as a Function0, so that reflection sees this
 * reference's owner, name and descriptor.
 */
package app.reality.capture

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [CaptureViewModel.backToGallery]. */
internal class BackToGalleryRef20(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, CaptureViewModel::class.java, "backToGallery", "backToGallery()V", 0),
    Function0<Any?> {
    /**
     * Casts the stored receiver at each call; a receiver of any other type throws here.
     */
    override fun invoke() {
        (this.receiver as CaptureViewModel).backToGallery()
    }
}
