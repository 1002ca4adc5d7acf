/*
 * Wraps viewModel.generate() as a reusable, no-argument callback object.
 */
package app.momentum.spaces

private class GenerateAction(
    private val viewModel: SchedulerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.generate()
    }
}
