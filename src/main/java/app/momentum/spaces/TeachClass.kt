package app.momentum.spaces

/**
 * A class you teach and the subjects you teach it.
 */
data class TeachClass(
    val id: String,
    val name: String,
    val university: String,
    val department: String,
    val course: String,
    val semester: String,
    /** Subjects you teach that class. */
    val subjects: List<String>,
    val nowSubject: String?,
    val nowTime: String?,
) {
    /** Course, semester and department, skipping blank ones, joined with a middle dot. */
    val place: String
        get() = listOf(course, semester, department).filter { it.isNotBlank() }.joinToString(" · ")
}
