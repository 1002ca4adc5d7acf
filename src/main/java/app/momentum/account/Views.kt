package app.momentum.account

import java.util.Locale

/** Id validation and view counts. */
object Views {
  /** The accepted id shape: 1 to 64 ASCII letters, digits or hyphens. */
  internal val ID = Regex("[A-Za-z0-9-]{1,64}")
  fun getID(): Regex = ID

  /** Compact counts (2.4K, 22.1M). */
  fun short_(n: Int): String {
    if (n >= 1_000_000) return "${trim("%.1f".format(Locale.ROOT, n / 1_000_000f))}M"
    // Whole thousands, truncated: 10999 shows as 10K.
    if (n >= 10_000) return "${n / 1000}K"
    // Integer division truncates to whole hundreds first, so 1999 shows as 1.9K rather than 2.0K.
    if (n >= 1_000) return "${trim("%.1f".format(Locale.ROOT, (n / 100) / 10.0f))}K"
    return n.toString()
  }

  private fun trim(s: String): String = s.removeSuffix(".0")

  /** A views label template and its argument; a single view gets the singular form and no argument. */
  fun label(n: Int): Pair<String, String?> =
    if (n == 1) "1 view" to null else "{0} views" to short_(n)
}
