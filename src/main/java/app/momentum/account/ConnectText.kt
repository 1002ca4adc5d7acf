/*
 * Turns profile and job fields into plain-text bodies and parses those bodies back into Profile
 * and Job values, and also scores profile completeness and ranks jobs by skill overlap. The
 * writers and parsers share exact markers ("Experience", "Education", "Location: ", and "Name:
 * value" fact lines), so a change on one side must be matched on the other. Entry.line joins
 * fields with " · " after turning any "·" inside a field into "-", which is what lets entry()
 * split them again.
 */
package app.momentum.account

object ConnectText {
  data class Entry(val role: String, val place: String, val years: String) {
    /**
     * Trailing empty fields are dropped, so ("Dev", "Acme", "") becomes "• Dev · Acme" with no
     * dangling separator.
     */
    val line: String
      get() =
        "• " + listOf(role, place, years).map { it.replace("·", "-").trim() }.dropLastWhile { it.isEmpty() }.joinToString(" · ")
  }

  data class Profile(
    val headline: String,
    val about: String,
    val experience: List<Entry>,
    val education: List<Entry>,
    val location: String,
    val skills: List<String>,
    val openToWork: Boolean?,
    val revision: Long? = null,
  )

  data class Job(val title: String, val description: String, val company: String, val location: String, val workplace: String, val type: String, val pay: String, val skills: List<String>)

  val WORKPLACES = listOf("On-site", "Hybrid", "Remote")
  val TYPES = listOf("Full-time", "Part-time", "Internship", "Contract")

  /**
   * Example: "Kotlin, kotlin, ,SQL" gives ["kotlin", "sql"]. Duplicates keep their first position,
   * and the result is capped at 30 entries.
   */
  fun skills(csv: String): List<String> =
    csv.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct().take(30)

  fun profileBody(about: String, experience: List<Entry>, education: List<Entry>, location: String): String {
    val sections = mutableListOf<String>()
    if (about.trim().isNotEmpty()) sections.add(about.trim())
    // Experience entries need a role to be written. Education entries need a role or a place.
    val exp = experience.filter { it.role.isNotBlank() }
    if (exp.isNotEmpty()) sections.add("Experience\n" + exp.joinToString("\n") { it.line })
    val edu = education.filter { it.role.isNotBlank() || it.place.isNotBlank() }
    if (edu.isNotEmpty()) sections.add("Education\n" + edu.joinToString("\n") { it.line })
    // Newlines are flattened because parseProfile reads the location from a single line.
    if (location.trim().isNotEmpty()) sections.add("Location: " + location.trim().replace("\n", " "))
    return sections.joinToString("\n\n")
  }

  fun parseProfile(headline: String, body: String, skillsCsv: String, optIn: String?, revision: Long? = null): Profile {
    // Parses the body line by line, starting in the about section. Each header switches the
    // section the following bullets belong to.
    var section = "about"
    val about = mutableListOf<String>()
    val experience = mutableListOf<Entry>()
    val education = mutableListOf<Entry>()
    var location = ""
    body.lines().forEach {
      val line = it.trim()
      when {
        line == "Experience" -> section = "experience"
        line == "Education" -> section = "education"
        line.startsWith("Location: ") -> location = line.removePrefix("Location: ").trim()
        // Bullets count as entries only under their own header. Under a header, a non-empty
        // non-bullet line switches back to about, while blank lines there are dropped.
        section == "experience" && line.startsWith("• ") -> experience += entry(line)
        section == "education" && line.startsWith("• ") -> education += entry(line)
        section == "about" -> about += it
        line.isNotEmpty() -> { section = "about"; about += it }
      }
    }
    return Profile(headline, about.joinToString("\n").trim(), experience, education, location,
      skills(skillsCsv), optIn?.toBooleanStrictOrNull(), revision)
  }

  private fun entry(line: String): Entry {
    // Anything after the second separator is rejoined into years, so no text on the line is lost.
    val parts = line.removePrefix("• ").split(" · ").map { it.trim() }
    return Entry(parts.getOrNull(0).orEmpty(), parts.getOrNull(1).orEmpty(), parts.drop(2).joinToString(" · "))
  }

  /**
   * Returns the integer percentage of the six checks met and the hint for the first unmet one. For
   * example, 4 of 6 met gives 66.
   */
  fun strength(p: Profile?): Pair<Int, String?> {
    if (p == null) return 0 to "Add a headline"
    val checks = listOf(
      p.headline.isNotBlank() to "Add a headline",
      (p.about.length >= 30) to "Write a short About",
      p.experience.isNotEmpty() to "Add your experience",
      p.education.isNotEmpty() to "Add your education",
      (p.skills.size >= 3) to "Add at least 3 skills",
      p.location.isNotBlank() to "Add your city",
    )
    val done = checks.count { it.first }
    return (done * 100 / checks.size) to checks.firstOrNull { !it.first }?.second
  }

  fun jobBody(description: String, company: String, location: String, workplace: String, type: String, pay: String): String {
    val facts = listOf("Company" to company, "Location" to location, "Workplace" to workplace, "Type" to type,
      "Pay" to pay).filter { it.second.isNotBlank() }
      .joinToString("\n") { "${it.first}: ${it.second.replace("\n", " ").trim()}" }
    // The description comes first and the facts follow after a blank line. Either part is left out
    // when empty.
    return listOf(description.trim(), facts).filter { it.isNotEmpty() }.joinToString("\n\n")
  }

  /**
   * A fact needs a non-empty value after ": ", and the line is trimmed before matching.
   */
  private val FACT = Regex("^(Company|Location|Workplace|Type|Pay): (.+)$")
  fun parseJob(title: String, body: String, skillsCsv: String): Job {
    val facts = linkedMapOf<String, String>()
    val description = mutableListOf<String>()
    // A repeated fact overwrites the earlier one. Any description line shaped like a fact is taken
    // as a fact.
    body.lines().forEach { val m = FACT.matchEntire(it.trim()); if (m != null) facts[m.groupValues[1]] = m.groupValues[2].trim() else description += it }
    return Job(title, description.joinToString("\n").trim(), facts["Company"].orEmpty(), facts["Location"].orEmpty(),
      facts["Workplace"].orEmpty(), facts["Type"].orEmpty(), facts["Pay"].orEmpty(), skills(skillsCsv))
  }

  // Ranks by number of matched skills, then by coverage (1/1 outranks 1/3), then keeps the original order.
  fun <T> forYou(jobs: List<T>, mine: List<String>, skillsOf: (T) -> List<String>): List<T> =
    jobs.withIndex()
      .sortedWith(compareByDescending<IndexedValue<T>> { matched(mine, skillsOf(it.value)).size }
        .thenByDescending {
          // Jobs that list no skills get coverage 0. Example: with mine [kotlin], job [kotlin,
          // sql, go] scores 1/3 ≈ 0.33.
          val skills = skillsOf(it.value)
          if (skills.isEmpty()) 0.0 else matched(mine, skills).size.toDouble() / skills.size
        }
        .thenBy { it.index })
      .map { it.value }

  // Required skills that also appear in mine, in the order of required.
  fun matched(mine: List<String>, required: List<String>): List<String> =
    required.filter { it in mine }
}
