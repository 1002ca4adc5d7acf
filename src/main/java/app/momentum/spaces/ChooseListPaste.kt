/*
 * Wraps the view model's pasted handler as a function taking the pasted string.
 */
package app.momentum.spaces

private class ChooseListPaste(private val vm: PeopleViewModel) : (String) -> Unit {
    override fun invoke(value: String) = vm.pasted(value)
}
