/*
 * Click handler that stores its call in rows[0], then calls start with the call's video flag.
 */
package app.momentum.spaces

internal class CallRowStart(
    private val rows: Array<CallRow?>,
    private val call: CallRow,
    private val start: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        rows[0] = call
        start(call.video)
    }
}
