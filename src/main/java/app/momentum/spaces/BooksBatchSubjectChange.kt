package app.momentum.spaces

/**
 * Passes the entered text unchanged to changeSubject.
 */
private class BooksBatchSubjectChange(private val viewModel: BooksBatchViewModel) : (String) -> Unit {
    override fun invoke(string: String) = viewModel.changeSubject(string)
}
