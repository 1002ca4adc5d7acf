package app.momentum.spaces

/**
 * Holds a fixed filter id and passes it to setJobFilter on each call.
 */
private class ConnectJobsPageFilterAction(private val vm: ConnectViewModel, private val id: String) :
    () -> Unit
{
    override fun invoke()
    {
        vm.setJobFilter(id)
    }
}
