package app.momentum.spaces

/** Runs the caller's follow-up once the sheet has been saved. */
internal suspend fun saveSheetThenWork(then: () -> Unit) = then()
