/*
 * Sets the view model's job filter to the stored id when invoked.
 */
package app.momentum.spaces

internal class ConnectJobsPageFilterAction(private val vm: ConnectViewModel, private val id: String) :
    () -> Unit
{
    override fun invoke()
    {
        vm.jobFilter = id
    }
}
