package app.momentum.spaces

import app.momentum.account.BookBatch
import java.io.File

// Cover rendering failures are returned as a failed Result, not thrown.
internal suspend fun uploadMakeCover(meta: BookBatch.Meta, item: BooksBatchViewModel.Item, file: File): Result<Unit> =
    runCatching { BookCovers.make(meta.title, meta.author, item.category, file) }
