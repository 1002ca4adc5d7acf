package app.momentum.account

/**
 * University grading. Credit-weighted GPA/CGPA on the UGC 10-point scale.
 */
object Results {

    /** One grade band: the percentage floor that earns [letter] / [points]. */
    data class Band(val letter: String, val points: Int, val minPercent: Int)

    /** A grading scheme: ordered grade bands plus eligibility floors (percent out of 100). */
    data class Scale(
        val bands: List<Band>,
        val passPercent: Int = 40,
        val internalMinPercent: Int = 0,
        val externalMinPercent: Int = 0,
    )

    /** The default UGC scale. */
    val UGC: Scale = Scale(
        bands = listOf(
            Band("O", 10, 90),
            Band("A+", 9, 80),
            Band("A", 8, 70),
            Band("B+", 7, 60),
            Band("B", 6, 50),
            Band("C", 5, 45),
            Band("P", 4, 40),
            Band("F", 0, 0),
        ),
    )

    /** Marks for one course: internal + external components with their maxima, and credits. */
    data class Marks(
        val course: String,
        val credits: Int,
        val internal: Double,
        val internalMax: Int,
        val external: Double?,
        val externalMax: Int,
    )

    /** A graded course. [earned] is the credits earned (0 when failed). */
    data class Graded(
        val marks: Marks,
        val total: Double,
        val percent: Double,
        val letter: String,
        val points: Int,
        val passed: Boolean,
        val earned: Int,
    )

    /** One semester of graded courses. */
    data class Semester(val name: String, val courses: List<Graded>) {
        val credits: Int get() = courses.sumOf { it.marks.credits }
        val earned: Int get() = courses.sumOf { it.earned }
        val sgpa: Double get() = gpa(courses)
        val backlogs: Int get() = courses.count { !it.passed }
    }

    /** Grades one course. No external mark → absent ("Ab"). */
    fun grade(m: Marks, scale: Scale = UGC): Graded {
        val ext = m.external
            ?: return Graded(m, m.internal, 0.0, "Ab", 0, false, 0)
        val outOf = m.internalMax + m.externalMax
        val total = m.internal + ext
        // Zero maxima give 0% rather than dividing by zero.
        val percent = if (outOf == 0) 0.0 else total * 100.0 / outOf
        val internalOk =
            m.internalMax == 0 || (m.internal * 100.0 / m.internalMax) >= scale.internalMinPercent
        val externalOk =
            m.externalMax == 0 || (ext * 100.0 / m.externalMax) >= scale.externalMinPercent
        val passed = percent >= scale.passPercent && internalOk && externalOk
        // A failed course always takes the last band, so bands must end with the failing grade.
        // Otherwise the first band whose floor the percent reaches wins, so bands must be ordered
        // from highest floor to lowest. If no floor matches, first() throws.
        val band = if (!passed) scale.bands.last()
        else scale.bands.first { percent >= it.minPercent }
        // A passing percent that lands in a zero-point band still counts as failed and earns no
        // credits.
        return Graded(
            m, total, percent, band.letter, band.points,
            passed && band.points > 0, if (passed && band.points > 0) m.credits else 0,
        )
    }

    /** Credit-weighted GPA: Σ(credits×points) / Σ credits, rounded to two decimals. */
    fun gpa(courses: List<Graded>): Double {
        val total = courses.sumOf { it.marks.credits }
        if (total == 0) return 0.0
        val weighted = courses.sumOf { it.marks.credits * it.points }
        // Weighted 163 over 20 credits gives 815, so 8.15. Math.rint rounds exact halves to even.
        return Math.rint(weighted * 100.0 / total) / 100.0
    }

    /** Cumulative GPA across every semester's courses. */
    fun cgpa(semesters: List<Semester>): Double =
        gpa(semesters.flatMap { it.courses })

    /** CGPA→percentage, rounded to two decimals. */
    fun percentFromCgpa(cgpa: Double, formula: String = "x10"): Double {
        val base = if (formula == "minus05x10") Math.max(0.0, cgpa - 0.5) else cgpa
        // 8.153 gives 81.53. With minus05x10, 8.15 gives 76.5. Any unknown formula falls back to
        // ×10.
        return Math.rint(base * 1000.0) / 100.0
    }

    /** Drops a trailing `.0` (19.0 → "19") while keeping real decimals (19.5). */
    fun fmt(v: Double): String = if (v == Math.floor(v)) v.toLong().toString() else v.toString()

    /**
     * Any other string gets the ×10 label, matching percentFromCgpa.
     */
    fun formulaLabel(formula: String): String =
        if (formula == "minus05x10") "(CGPA − 0.5) × 10" else "CGPA × 10"

    /**
     * Builds a [Graded] straight from a course's published summary when there are no
     * component marks.
     */
    fun published(
        course: String, credits: Int, internal: Double, external: Double?,
        total: Double, percent: Double, letter: String, points: Int, passed: Boolean, earned: Int,
    ): Graded = Graded(
        Marks(course, credits, internal, 0, external, 0),
        total, percent, letter, points, passed, earned,
    )
}
