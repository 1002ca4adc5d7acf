package app.momentum.account

/** Marks for one class test: each member's [MarkRow] by id, who published them ([publishedBy])
 *  and when ([publishedAt]), the published [results] per student, and [rollNos] (uid → roll). */
data class ClassMarks(
    val marks: Map<String, MarkRow>,
    val publishedBy: String?,
    val publishedAt: Long?,
    val results: Map<String, ClassResult>,
    val rollNos: Map<String, String>,
)
