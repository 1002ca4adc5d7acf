package app.momentum.account

/**
 * Text views over the conversation: reply and reaction markers, and the `📷 Photo` placeholder.
 * A `<emoji> Reacted to “…”` (or `Removed a reaction to “…”`) marker carries the reaction in the
 * message text; [quotes] matches a marker to the item its quote snippet refers to.
 */
object ChatExtras {
  const val PHOTO = "📷 Photo"
  private const val CUT = 48
  private val REPLY = Regex("^↪ “(.+)”\\n([\\s\\S]+)$")
  private val REACT = Regex("^(\\S+) Reacted to “(.+)”$")
  private val UNREACT = Regex("^Removed a reaction to “(.+)”$")
  val EMOJIS = listOf("❤️", "😂", "😮", "😢", "🙏", "👍")

  data class Reply(
    val quote: String,
    val body: String,
  )

  data class Reaction(
    /** The reaction's emoji, or null on a removal marker. */
    val emoji: String?,
    val quote: String,
  )

  /** The conversation item shape [reactions]/[replyTargets] read. */
  data class Item(
    val key: String,
    val sender: String,
    val text: String,
  )

  /** The reply quote snippet — whitespace-collapsed, cut with a single ellipsis char. */
  fun snippet(text: String): String {
    val collapsed = text.replace(Regex("\\s+"), " ").trim()
    if (collapsed.length <= CUT) return collapsed
    // Keeps CUT - 1 chars so the ellipsis fits: a 60-char text gives its first 47 chars, trailing
    // spaces trimmed, plus "…", at most 48 chars.
    return collapsed.take(CUT - 1).trimEnd() + "…"
  }

  /** "↪ “<snippet>”\n<body>" — the reply's text. */
  fun reply(
    target: String,
    body: String,
  ): String = "↪ “${snippet(bodyOf(target))}”\n$body"

  /** "<emoji> Reacted to “<snippet>”" — the reaction's text. */
  fun react(
    emoji: String,
    target: String,
  ): String {
    // Throws IllegalArgumentException for an emoji outside EMOJIS, so parseReaction can read back
    // every marker built here.
    require(emoji in EMOJIS)
    return "$emoji Reacted to “${snippet(bodyOf(target))}”"
  }

  /** "Removed a reaction to “<snippet>”" — withdraws the sender's reaction to [target]. */
  fun unreact(target: String): String = "Removed a reaction to “${snippet(bodyOf(target))}”"

  fun parseReply(text: String): Reply? {
    val m = REPLY.matchEntire(text) ?: return null
    val reply = Reply(m.groupValues[1], m.groupValues[2])
    if (reply.body.isBlank() || reply.quote.contains('\n')) return null
    return reply
  }

  fun parseReaction(text: String): Reaction? {
    REACT.matchEntire(text)?.let { m ->
      return m.groupValues[1].takeIf { it in EMOJIS }?.let { Reaction(it, m.groupValues[2]) }
    }
    return UNREACT.matchEntire(text)?.let { Reaction(null, it.groupValues[1]) }
  }

  fun isReaction(text: String): Boolean = parseReaction(text) != null

  /** The quote matches [text] when its snippet is [quote] itself or cut from it. */
  fun quotes(
    quote: String,
    text: String,
  ): Boolean {
    val cut = quote.removeSuffix("…")
    // An empty quote or a bare "…" matches nothing.
    if (cut.isEmpty()) return false
    val inner = snippet(bodyOf(text))
    // A cut quote matches any text whose own snippet begins with the kept prefix.
    if (quote.endsWith("…")) return inner.removeSuffix("…").startsWith(cut)
    return inner == cut
  }

  /** A reply's body without its quote marker; any other text passes through. */
  fun bodyOf(text: String): String {
    parseReply(text)?.let { return it.body }
    return text
  }

  /** One-line preview for the conversation list: a reply's body, otherwise the text itself. */
  fun listPreview(text: String): String = parseReply(text)?.body ?: text

  /** Reply item key → key of the item it quotes. */
  fun replyTargets(items: List<Item>): Map<String, String> {
    val out = mutableMapOf<String, String>()
    items.forEachIndexed { i, item ->
      val reply = parseReply(item.text) ?: return@forEachIndexed
      target(items, i, reply.quote)?.let { out[item.key] = it }
    }
    return out
  }

  /**
   * Target key → emoji → count, emojis in [EMOJIS] order.
   * [mine] is filled with target key → emoji for the reactions [me] sent.
   */
  fun reactions(
    items: List<Item>,
    me: String,
    mine: MutableMap<String, String>? = null,
  ): Map<String, Map<String, Int>> {
    // Later markers overwrite earlier ones, so each sender counts at most once per target, with
    // their latest choice.
    val byMarker = mutableMapOf<Pair<String, String>, String?>() // (target key, sender) ↦ latest emoji
    items.forEachIndexed { i, item ->
      val r = parseReaction(item.text) ?: return@forEachIndexed
      val target = target(items, i, r.quote) ?: return@forEachIndexed
      byMarker[target to item.sender] = r.emoji
    }
    val tally = mutableMapOf<String, MutableMap<String, Int>>()
    for ((marker, emoji) in byMarker) {
      // A removal left as the latest marker withdraws that sender's reaction.
      if (emoji == null) continue
      tally.getOrPut(marker.first) { mutableMapOf() }.merge(emoji, 1, Int::plus)
      if (marker.second == me) mine?.set(marker.first, emoji)
    }
    // Rebuilds each count map in EMOJIS order.
    return tally.mapValues { (_, counts) ->
      EMOJIS.filter { it in counts }.associateWith { counts.getValue(it) }
    }
  }

  /** The item [quote] quotes: the nearest earlier non-reaction item it matches, if any. */
  private fun target(
    items: List<Item>,
    before: Int,
    quote: String,
  ): String? {
    for (i in before - 1 downTo 0) {
      val item = items[i]
      // Searches only earlier items, nearest first, and skips reaction markers, so a reaction
      // never targets another reaction.
      if (!isReaction(item.text) && quotes(quote, item.text)) return item.key
    }
    return null
  }
}
