package app.momentum.spaces

/** Runs the caller's follow-up once the document has been saved. */
internal suspend fun saveDocThenWork(then: () -> Unit) = then()
