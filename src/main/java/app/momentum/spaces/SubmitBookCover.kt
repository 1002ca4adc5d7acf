package app.momentum.spaces

/** Draws the cover for the draft's trimmed title and author on the given shelf into the draft's cover file. */
internal suspend fun submitBookCover(draft: BookDraft, shelf: String): Result<Unit> = runCatching {
    // runCatching also captures cancellation, so a cancelled call returns a failure.
    BookCovers.make(draft.title.trim(), draft.author.trim(), shelf, draft.cover)
}
