/*
 * Keeps a reference to the MainActivity and forwards each invocation to its emailFounders method.
 */
package app.reality.capture

internal class EmailFoundersAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.emailFounders()
}
