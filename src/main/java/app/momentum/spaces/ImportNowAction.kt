/*
 * Exposes the view model's importNow as a no-argument function object.
 */
package app.momentum.spaces

private class ImportNowAction(private val vm: PeopleViewModel) : (() -> Unit) {
    override fun invoke() = vm.importNow()
}
