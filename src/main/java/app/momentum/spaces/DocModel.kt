/*
 * Holds a document as an ordered list of blocks, each with a kind, an alignment and styled runs,
 * and renders it to plain text or HTML. The companion builds documents from plain text and merges
 * adjacent runs that share a style.
 */
package app.momentum.spaces

/** The whole native-rich document. */
data class DocModel(val blocks: List<DocBlock>) {

    /**
     * Uses the first non-blank block, trimmed and cut to 60 characters; an all-blank document
     * gives an empty title.
     */
    val title: String get() = blocks.firstOrNull { it.text.isNotBlank() }?.text?.trim()?.take(60).orEmpty()

    fun toText(): String = blocks.joinToString("\n") { it.text }

    fun toHtml(): String {
        val sb = StringBuilder()
        var listTag: String? = null
        blocks.forEach { b ->
            val wantList = when (b.kind) { "ul" -> "ul"; "ol" -> "ol"; else -> null }
            // Consecutive items of one list kind share one wrapper; going from "ul" to "ol" closes
            // the old tag before opening the new one.
            if (listTag != wantList) {
                if (listTag != null) sb.append("</$listTag>")
                if (wantList != null) sb.append("<$wantList>")
                listTag = wantList
            }
            val tag = when (b.kind) { "h1", "h2", "h3" -> b.kind; "ul", "ol" -> "li"; else -> "p" }
            val alignStyle = if (b.align != "left") " style=\"text-align:${b.align}\"" else ""
            sb.append("<$tag$alignStyle>")
            // Blocks whose runs are all empty, or that have no runs, emit <br> so the element is
            // not empty.
            if (b.runs.all { it.text.isEmpty() }) sb.append("<br>")
            b.runs.forEach { r ->
                var t = r.text.htmlEsc().replace("\n", "<br>")
                if (r.underline) t = "<u>$t</u>"
                if (r.italic) t = "<i>$t</i>"
                // Bold is applied last, so it wraps outermost: <b><i><u>x</u></i></b>.
                if (r.bold) t = "<b>$t</b>"
                sb.append(t)
            }
            sb.append("</$tag>")
        }
        if (listTag != null) sb.append("</$listTag>")
        return sb.toString()
    }

    companion object {
        fun empty() = DocModel(listOf(DocBlock("p", listOf(DocRun("")))))

        /** A .txt import: each line becomes a native editable paragraph. */
        fun fromText(text: String): DocModel {
            // Strips a leading byte-order mark and turns CRLF into LF, so "a\r\nb" gives two
            // paragraphs.
            val lines = text.removePrefix("\uFEFF").replace("\r\n", "\n").split('\n')
            val blocks = lines.map { DocBlock("p", listOf(DocRun(it))) }.ifEmpty { empty().blocks }
            return DocModel(blocks)
        }

        private fun String.htmlEsc() =
            replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Coalesce adjacent runs that share the inline style, dropping empty ones. */
        fun merge(runs: List<DocRun>): List<DocRun> {
            val out = ArrayList<DocRun>()
            for (r in runs) {
                // Example: bold "a", "", bold "b", plain "c" give bold "ab" and plain "c".
                if (r.text.isEmpty()) continue
                val last = out.lastOrNull()
                if (last != null && last.bold == r.bold && last.italic == r.italic && last.underline == r.underline) {
                    out[out.lastIndex] = last.copy(text = last.text + r.text)
                } else out.add(r)
            }
            return out.ifEmpty { listOf(DocRun("")) }
        }
    }
}
