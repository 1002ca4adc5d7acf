package app.momentum.spaces

/** Lists the files of a known kind in [ToolsViewModel.dir], newest first. */
internal suspend fun ToolsViewModel.refreshListWork(): List<ToolsViewModel.ToolFile> {
    // listFiles gives null for a missing or unreadable dir, which yields an empty list. Files of
    // unknown kind are skipped.
    val listed = dir.listFiles().orEmpty().mapNotNull { f ->
        val kind = ToolsViewModel.Kind.of(f.name) ?: return@mapNotNull null
        ToolsViewModel.ToolFile(f, kind, f.lastModified(), f.length())
    }.sortedWith(ToolFileModifiedComparator())
    return listed
}
