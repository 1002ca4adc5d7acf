/*
 * Sorts tool files by their modified timestamp, with later timestamps placed first.
 */
package app.momentum.spaces

/** Files newest-first. */
internal class ToolFileModifiedComparator : Comparator<ToolsViewModel.ToolFile> {
    override fun compare(first: ToolsViewModel.ToolFile, second: ToolsViewModel.ToolFile): Int {
        // Swapped arguments reverse ascending order, so modified 200 sorts before 100.
        return compareValues(second.modified, first.modified)
    }
}
