package app.momentum.spaces

import java.io.File

// Cover rendering failures are returned as a failed Result, not thrown.
internal suspend fun editMakeCover(item: BooksBatchViewModel.Item, file: File): Result<Unit> =
    runCatching { BookCovers.make(item.meta.title, item.meta.author, item.category, file) }
