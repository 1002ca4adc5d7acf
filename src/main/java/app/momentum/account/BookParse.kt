/*
 * Turns server JSON into the account models: book lists, one book's detail with its questions and
 * answers, and universities with their roles. Every text field goes through optText, so a missing
 * key or a JSON null becomes an empty string rather than an error. Missing numbers and flags fall
 * back to the org.json defaults of 0 and false. detail builds on summary for the shared fields.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

object BookParse {
    // optString gives the literal "null" for a JSON null value; treat it as empty.
    private fun JSONObject.optText(k: String) = optString(k, "").let { if (it == "null") "" else it }

    fun summary(o: JSONObject) =
        BookSummary(
            id = o.optText("id"),
            title = o.optText("title"),
            author = o.optText("author"),
            subject = o.optText("subject"),
            pages = o.optInt("pages"),
            sizeBytes = o.optLong("sizeBytes"),
            hasCover = o.optBoolean("hasCover"),
            likes = o.optInt("likes"),
            liked = o.optBoolean("liked"),
            questions = o.optInt("questions"),
            uploadedBy = o.optText("uploadedBy"),
            created = o.optText("created"),
            mine = o.optBoolean("mine"),
            sha256 = o.optText("sha256"),
            category = o.optText("category"),
        )

    /**
     * A null array gives an empty range, so the !! is only reached when the array exists; for
     * example, a null array yields an empty list.
     */
    private fun answers(a: JSONArray?): List<BookAnswer> =
        (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map { o ->
            BookAnswer(
                id = o.optText("id"),
                name = o.optText("name"),
                text = o.optText("text"),
                at = o.optText("at"),
                staff = o.optBoolean("staff"),
                uploader = o.optBoolean("uploader"),
                mine = o.optBoolean("mine"),
                canDelete = o.optBoolean("canDelete"),
                momentum = o.optBoolean("momentum"),
            )
        }

    /**
     * The summary's question count comes from the length of the questions array, overriding any
     * numeric "questions" field. For example, three entries give 3 even if the number says 5.
     * active defaults to true when absent, unlike the other flags.
     */
    fun detail(o: JSONObject) =
        BookDetail(
            summary = summary(o).copy(questions = o.optJSONArray("questions")?.length() ?: 0),
            description = o.optText("description"),
            rights = o.optText("rights"),
            active = o.optBoolean("active", true),
            canWithdraw = o.optBoolean("canWithdraw"),
            questions =
                (0 until (o.optJSONArray("questions")?.length() ?: 0))
                    .map { o.optJSONArray("questions")!!.getJSONObject(it) }
                    .map { q ->
                        BookQuestion(
                            id = q.optText("id"),
                            name = q.optText("name"),
                            text = q.optText("text"),
                            at = q.optText("at"),
                            mine = q.optBoolean("mine"),
                            canDelete = q.optBoolean("canDelete"),
                            answers = answers(q.optJSONArray("answers")),
                        )
                    },
        )

    fun list(o: JSONObject): BookList {
        // A response without items yields an empty list rather than failing.
        val a = o.optJSONArray("items") ?: JSONArray()
        return BookList(
            (0 until a.length()).map { summary(a.getJSONObject(it)) },
            o.optBoolean("staff"),
            o.optBoolean("canAdd"),
            o.optBoolean("momentum"),
        )
    }

    fun universities(o: JSONObject): List<University> {
        val a = o.optJSONArray("items") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }.map { u ->
            val r = u.optJSONArray("roles") ?: JSONArray()
            University(
                id = u.optText("id"),
                name = u.optText("name"),
                roles = (0 until r.length()).map { r.getString(it) },
            )
        }
    }
}
