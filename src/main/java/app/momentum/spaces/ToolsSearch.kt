package app.momentum.spaces

import app.momentum.design.tr
import java.util.Locale

/** Recognizes search queries such as "pdf", "excel" or "word" that target the Tools hub. */
object ToolsSearch {
    private val WORDS = listOf(
        "tools", "tool", "pdf", "word", "docx", "document", "documents", "doc",
        "excel", "xlsx", "csv", "sheet", "sheets", "spreadsheet", "office", "write",
        "notes", "marks", "calculator",
        // Telugu
        "టూల్స్", "పత్రం", "డాక్యుమెంట్", "స్ప్రెడ్‌షీట్",
        // Hindi
        "टूल्स", "दस्तावेज़", "स्प्रेडशीट",
    )

    /** True if the query is a prefix of a known keyword or of the localized "Tools" label. */
    fun matches(q: String): Boolean {
        val low = q.trim().lowercase()
        // Blank and single-character queries never match, since one letter would prefix many
        // keywords.
        if (low.length < 2) return false
        // Prefix match: "xl" finds "xlsx", "spre" finds "spreadsheet".
        if (WORDS.any { it == low || it.startsWith(low) }) return true
        return tr("Tools").lowercase().startsWith(low)
    }
}
