package app.momentum.account

/** Metadata for a course: code, credits, internal/external maxima and revision. */
data class CourseMeta(val code: String, val credits: Int, val internalMax: Int, val externalMax: Int, val revision: Int)
