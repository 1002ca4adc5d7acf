package app.momentum.spaces

/** One slide screenshot of a recording: its page, its position in
 * seconds and its size. */
data class LectureShot(
    val id: String,
    val url: String,
    val page: Int,
    val seconds: Int,
    val width: Int,
    val height: Int,
)
