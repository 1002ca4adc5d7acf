/*
 * Builds an immutable lecture model from one JSON object and offers a few derived views over it.
 * The companion's from reads the top-level fields, the "recording" and "progress" sub-objects and
 * the books, screenshots and questions arrays. It uses small extension helpers that turn JSON
 * nulls into empty strings or Kotlin nulls and skip array entries that are not objects. Only "id"
 * on the lecture, on each screenshot and on each question is read with getString, so a missing one
 * throws JSONException and fails the whole parse; other missing fields fall back to empty, zero,
 * false or null.
 */
package app.momentum.spaces

import org.json.JSONArray
import org.json.JSONObject

/**
 * A recorded lecture with its recording state, screenshots and questions.
 */
data class Lecture(
    val id: String,
    /** draft · published */
    val state: String,
    val title: String,
    val subject: String,
    val topics: List<String>,
    val description: String,
    val classId: String,
    val className: String,
    val university: String,
    val department: String,
    val course: String,
    val semesterId: String,
    val semester: String,
    val teacher: String,
    val date: String,
    val startedAt: Long,
    val endedAt: Long,
    val durationSeconds: Int,
    val publishedAt: Long?,
    val trimStart: Int?,
    val trimEnd: Int?,
    val books: List<LectureBook>,
    /** "none" when the recording reports no state. */
    val recordingState: String,
    val recordingReceived: Long,
    val recordingTotal: Long,
    val recordingSeconds: Int?,
    /** null when the recording has no url. */
    val videoUrl: String?,
    val screenshotCount: Int,
    val openQuestions: Int,
    val position: Int,
    val bookmarked: Boolean,
    val role: String,
    val screenshots: List<LectureShot>,
    /** Questions on this lecture, answers inlined. */
    val questions: List<LectureQuestion>,
) {
    /**
     * These are exact string matches, so any other or missing state makes both draft and published
     * false.
     */
    val draft get() = state == "draft"
    val published get() = state == "published"

    /** "Class · Course · Semester", blank parts left out. */
    val place: String
        get() =
            listOf(className, course, semester)
                .filter { it.isNotBlank() }
                .joinToString(" · ")

    companion object {
        // Checks isNull first, which is also true for a missing key, so a JSON null gives ""
        // instead of being converted to text; non-string values such as numbers come back as their
        // text.
        private fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k)

        // Gives null only for a missing key or JSON null; any other value goes through optInt, so
        // a non-numeric string such as "abc" yields 0, not null.
        private fun JSONObject.intOrNull(k: String): Int? =
            if (!has(k) || isNull(k)) null else optInt(k)

        // Reads the "name" field of a nested object; a missing or non-object value gives "".
        private fun JSONObject.name(k: String) = optJSONObject(k)?.str("name") ?: ""

        // Entries that are not objects are skipped by returning null from the mapNotNull lambda,
        // and a mapper result of null is also dropped; for [{…}, 3, null] at most one item
        // survives.
        private fun <T> JSONArray?.list(f: (JSONObject) -> T?): List<T> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { f(optJSONObject(it) ?: return@mapNotNull null) }

        // Each element is read with optString, so numbers become text, and blank strings are
        // removed.
        private fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

        fun from(j: JSONObject): Lecture {
            // A missing recording is replaced by an empty object so the reads below need no null
            // checks: the state becomes "none", the counters 0, the seconds and videoUrl null.
            val r = j.optJSONObject("recording") ?: JSONObject()
            // Kept nullable; without a progress object, position falls back to 0 and bookmarked to
            // false.
            val p = j.optJSONObject("progress")
            // Books whose title is blank are removed after mapping and blank refs become null,
            // while screenshots and questions keep every object entry.
            return Lecture(
                id = j.getString("id"),
                state = j.str("state"),
                title = j.str("title"),
                subject = j.str("subject"),
                topics = j.optJSONArray("topics").strings(),
                description = j.str("description"),
                classId = j.optJSONObject("class")?.str("id") ?: "",
                className = j.name("class"),
                university = j.name("university"),
                department = j.name("department"),
                course = j.name("course"),
                semesterId = j.optJSONObject("semester")?.str("id") ?: "",
                semester = j.name("semester"),
                teacher = j.name("teacher"),
                date = j.str("date"),
                startedAt = j.optLong("startedAt"),
                endedAt = j.optLong("endedAt"),
                durationSeconds = j.optInt("durationSeconds"),
                publishedAt =
                    if (j.isNull("publishedAt")) {
                        null
                    } else {
                        // optLong yields 0 for a non-numeric value, and takeIf maps any value of 0
                        // or below to null, so publishedAt is either a positive number or null.
                        j.optLong("publishedAt").takeIf { it > 0 }
                    },
                trimStart = j.intOrNull("trimStart"),
                trimEnd = j.intOrNull("trimEnd"),
                books =
                    j.optJSONArray("books").list { b ->
                        LectureBook(b.str("title"), b.str("ref").ifBlank { null })
                    }.filter { it.title.isNotBlank() },
                recordingState = r.str("state").ifBlank { "none" },
                recordingReceived = r.optLong("received"),
                recordingTotal = r.optLong("total"),
                recordingSeconds = r.intOrNull("durationSeconds"),
                videoUrl = r.str("url").ifBlank { null },
                screenshotCount = j.optInt("screenshotCount"),
                openQuestions = j.optInt("openQuestions"),
                position = p?.optInt("position") ?: 0,
                bookmarked = p?.optBoolean("bookmarked") ?: false,
                role = j.str("role"),
                screenshots =
                    j.optJSONArray("screenshots").list { s ->
                        LectureShot(
                            id = s.getString("id"),
                            url = s.str("url"),
                            page = s.optInt("page"),
                            seconds = s.optInt("seconds"),
                            width = s.optInt("width"),
                            height = s.optInt("height"),
                        )
                    },
                questions =
                    j.optJSONArray("questions").list { q ->
                        LectureQuestion(
                            id = q.getString("id"),
                            body = q.str("body"),
                            atSeconds = q.intOrNull("atSeconds"),
                            screenshotId = q.str("screenshotId").ifBlank { null },
                            state = q.str("state"),
                            hidden = q.optBoolean("hidden"),
                            mine = q.optBoolean("mine"),
                            asker = q.str("asker").ifBlank { null },
                            createdAt = q.optLong("createdAt"),
                            answers =
                                q.optJSONArray("answers").list { a ->
                                    LectureAnswer(a.str("body"), a.str("by"), a.optLong("at"))
                                },
                        )
                    },
            )
        }
    }
}
