package app.momentum.spaces

/**
 * Student Tools: the hub's cards, its search corpus, and the URL and
 * file-name rules for the bundled tools webview.
 */
object StudentTools {
    /**
     * url() builds on this host and allowed() accepts only this host, so the two change together.
     */
    const val HOST = "appassets.androidplatform.net"
    const val ORIGIN = "https://$HOST"
    /**
     * The trailing slash makes allowed() reject sibling paths such as "/assets/student-toolsx/".
     */
    const val ROOT = "/assets/student-tools/"

    /**
     * A single capability: its URL route, its title and subtitle, and
     * extra search keywords (including words in other scripts).
     */
    data class Tool(
        val route: String,
        val title: String,
        val subtitle: String,
        val words: List<String> = emptyList(),
    )

    /** The hub's grid. */
    val CARDS: List<Tool> = listOf(
        Tool("pdf", "PDF toolkit", "Merge, split, sign, compress"),
        Tool("scan", "Scan to PDF", "Camera, crop, clean up"),
        Tool("image", "Image tools", "Resize, crop, convert"),
        Tool("calc", "Calculators", "Scientific, CGPA, units"),
        Tool("qr", "QR codes", "Make and scan"),
        Tool("study", "Study", "Timer, flashcards, notes"),
    )

    /**
     * The hub search corpus: cards AND their subpages, so search
     * finds pages, not only areas.
     */
    val SEARCH: List<Tool> = listOf(
        Tool("pdf/merge", "Merge PDFs", "PDF toolkit", listOf("merge", "combine", "join pdf", "merge pdf", "కలపండి", "जोड़ें")),
        Tool("pdf/split", "Split or extract pages", "PDF toolkit", listOf("split", "extract", "split pdf")),
        Tool("pdf/organize", "Organise pages", "PDF toolkit", listOf("organise", "organize", "rotate", "reorder", "delete pages")),
        Tool("pdf/sign", "Fill and sign", "PDF toolkit", listOf("sign", "signature", "fill", "fill pdf", "సంతకం", "हस्ताक्षर")),
        Tool("pdf/compress", "Compress a PDF", "PDF toolkit", listOf("compress", "reduce size", "shrink", "small pdf")),
        Tool("pdf/from-images", "Images to PDF", "PDF toolkit", listOf("jpg to pdf", "image to pdf", "photo to pdf", "images to pdf")),
        Tool("pdf/to-images", "PDF to images", "PDF toolkit", listOf("pdf to jpg", "pdf to png", "pdf to image")),
        Tool("pdf/numbers", "Add page numbers", "PDF toolkit", listOf("page numbers", "number pages")),
        Tool("pdf/watermark", "Watermark", "PDF toolkit", listOf("watermark")),
        Tool("pdf", "PDF toolkit", "Merge, split, sign, compress", listOf("pdf", "pdf tools")),
        Tool("scan", "Scan to PDF", "Camera, crop, clean up", listOf("scan", "scanner", "document scanner", "స్కాన్", "स्कैन")),
        Tool("image", "Image tools", "Resize, crop, convert", listOf("image", "photo", "resize", "crop", "convert", "jpg", "png", "webp", "చిత్రం", "फ़ोटो")),
        Tool("calc/gpa", "SGPA and CGPA", "Calculators", listOf("cgpa", "sgpa", "gpa", "percentage", "grade", "grades")),
        Tool("calc/sci", "Scientific calculator", "Calculators", listOf("calculator", "calc", "scientific", "కాలిక్యులేటర్", "कैलकुलेटर")),
        Tool("calc/units", "Unit converter", "Calculators", listOf("unit", "units", "converter", "convert units")),
        Tool("qr", "QR codes", "Make and scan", listOf("qr", "qr code", "qr scanner", "wifi qr")),
        Tool("study/timer", "Focus timer", "Study", listOf("timer", "pomodoro", "focus", "టైమర్", "टाइमर")),
        Tool("study/cards", "Flashcards", "Study", listOf("flashcards", "flash cards", "flashcard", "revise", "revision")),
        Tool("study/notes", "Quick notes", "Study", listOf("quick notes", "notes", "note")),
    )

    /**
     * Search the corpus with the query lowercased and whitespace-collapsed.
     * An exact keyword or title scores highest, then a keyword starting
     * with the query, then (for queries of 4+ chars) a keyword of 3+
     * chars contained in the query. Returns up to [max] distinct routes,
     * best score first; queries shorter than 2 chars find nothing.
     */
    fun search(query: String, max: Int = 3): List<Tool> {
        // Trimming before the length check means " a " counts as one char. Collapsing spaces lets
        // "merge   pdf" hit the keyword "merge pdf".
        val q = query.trim().lowercase().replace(Regex("\\s+"), " ")
        if (q.length < 2) return emptyList()
        // sortedByDescending is stable, so within a score corpus order decides, and distinctBy
        // then keeps each route's best-scored entry.
        return SEARCH
            .map { it to score(q, it) }
            .filter { it.second > 0 }
            // stable: score descending, corpus order within a score
            .sortedByDescending { it.second }
            .map { it.first }
            .distinctBy { it.route }
            .take(max)
    }

    private fun score(q: String, tool: Tool): Int {
        // Keywords are compared as written, so they must already be lowercase; only the title is
        // lowercased here.
        val w = (tool.words + tool.title.lowercase()).toList()
        return when {
            w.any { it == q } -> 3  // full term typed
            w.any { it.startsWith(q) } -> 2
            // Example: "compress my pdf" contains "compress" and "pdf", scoring 1 for both
            // pdf/compress and pdf, and pdf/compress ranks first by corpus order. The 3-char floor
            // stops "qr" matching inside longer queries.
            q.length >= 4 && w.any { it.length >= 3 && q.contains(it) } -> 1
            else -> 0
        }
    }

    /**
     * The URL the webview loads. [route] must match `[a-z0-9/-]{0,40}`
     * or is dropped; [lang] falls back to "en" unless it is "te" or "hi".
     */
    fun url(route: String, dark: Boolean, lang: String): String {
        // "/pdf/merge/" becomes "pdf/merge". An empty or rejected route opens the hub at "#/". The
        // pattern admits no ".", "?", "#" or "&".
        val clean = route.trim('/').let { if (it.matches(Regex("[a-z0-9/-]{0,40}"))) it else "" }
        // Only these three values reach the query string, so lang cannot add parameters.
        val l = lang.takeIf { it in setOf("en", "te", "hi") } ?: "en"
        // The route rides in the fragment, so the loaded path is always ROOT plus index.html,
        // which allowed() accepts.
        return "$ORIGIN${ROOT}index.html?host=android&theme=${if (dark) "dark" else "light"}&lang=$l#/$clean"
    }

    /** Only bundle paths on [HOST] over https, with no "..". */
    fun allowed(scheme: String?, host: String?, path: String?): Boolean =
        scheme == "https" && host == HOST && path != null &&
            path.startsWith(ROOT) && !path.contains("..")

    /** The file extensions a save from the tools may use. */
    val SAVE_TYPES: Set<String> = setOf("pdf", "png", "jpg", "webp", "zip", "json", "md", "csv")

    /**
     * Split an incoming save name into a safe `<stem>.<ext>`, or null to
     * drop it (no allowed extension). The stem goes through
     * [ToolsViewModel.clean], and a stem it rejects falls back to "File".
     */
    fun safeName(name: String): String? {
        // A name with no dot gives "" here and is dropped. "Notes.PDF" becomes "<stem>.pdf", and
        // for "a.tar.zip" the stem is "a.tar".
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext !in SAVE_TYPES) return null
        val stem = ToolsViewModel.clean(name.substringBeforeLast('.'))
        return (stem ?: "File") + "." + ext
    }
}
