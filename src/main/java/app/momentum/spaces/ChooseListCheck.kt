/*
 * Exposes the view model's check call as a no-argument function value.
 */
package app.momentum.spaces

private class ChooseListCheck(private val vm: PeopleViewModel) : (() -> Unit) {
    override fun invoke() = vm.check()
}
