/*
 * Lets standard Grouping operations such as eachCount or fold tally batch items per state without
 * first building intermediate lists.
 */
package app.momentum.spaces

// Groups batch items by their state.
internal class SpecialGrouping(private val source: Iterable<BooksBatchViewModel.Item>) : Grouping<BooksBatchViewModel.Item, BooksBatchViewModel.State> {
    override fun sourceIterator(): Iterator<BooksBatchViewModel.Item> = source.iterator()

    override fun keyOf(element: BooksBatchViewModel.Item): BooksBatchViewModel.State = element.state
}
