package app.momentum.spaces

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.momentum.account.Mentions
import app.momentum.account.ShareLink
import app.momentum.design.Momentum

/**
 * The no-op default lets RichText render without a provider; taps then do nothing.
 */
val LocalOpenMention: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }
val LocalOpenHashtag: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

/** Renders body text with @mentions, #hashtags and web links as clickable accent links. */
@Composable
fun RichText(
  raw: String,
  style: TextStyle,
  color: Color,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
  // Reports whether the laid-out text overflows the line limit (is truncated).
  onOverflow: (Boolean) -> Unit = {},
) {
  val tokens = Momentum.tokens
  val onMention = LocalOpenMention.current
  val onHashtag = LocalOpenHashtag.current
  val uriHandler = LocalUriHandler.current
  // Strip share links and collapse runs of blank lines.
  val cleaned = remember(raw) {
    // For example "a\n\n\n\nb" becomes "a\n\nb"; trim then removes edge whitespace.
    Regex("\n{3,}").replace(ShareLink.strip(raw), "\n\n").trim()
  }
  val spans = remember(cleaned) {
    // Links win overlap, so a mention inside a URL isn't linked separately.
    val links = WEB_LINK.findAll(cleaned).map { m ->
      val url = m.value.trimEnd('.', ',', ')', '!', '?', ';', ':', '\'')
      Mentions.Span(m.range.first, m.range.first + url.length, hashtag = false, value = "\u0000" + url)
    }.toList()
    val mentions = Mentions.spans(cleaned).filter { s -> links.none { s.start < it.end && it.start < s.end } }
    (mentions + links).sortedBy { it.start }
  }
  if (spans.isEmpty()) {
    Text(
      cleaned,
      style = style,
      color = color,
      maxLines = maxLines,
      overflow = TextOverflow.Ellipsis,
      modifier = modifier,
      onTextLayout = { onOverflow(it.hasVisualOverflow) },
    )
    return
  }
  // Links use the selected accent tint, bold.
  val linkStyles = TextLinkStyles(style = SpanStyle(color = tokens.selected, fontWeight = FontWeight.SemiBold))
  // Memoize on the cleaned text + the accent so the annotated string isn't rebuilt on unrelated recompositions.
  val annotated = remember(cleaned, tokens.selected) {
    buildAnnotatedString {
      var cursor = 0
      // Spans are sorted by start, so one that starts before the cursor overlaps an already
      // emitted span and is dropped rather than splitting the text twice.
      spans.forEach { span ->
        if (span.start < cursor) return@forEach
        append(cleaned.substring(cursor, span.start))
        val target = span.value
        // A NUL-prefixed value marks a web link; mentions and hashtags open in-app.
        val isLink = target.startsWith("\u0000")
        val display = when {
          isLink -> target.drop(1)
          span.hashtag -> "#$target"
          else -> "@$target"
        }
        // display is the annotation's tag.
        val idx = pushLink(LinkAnnotation.Clickable(display, linkStyles) {
          when {
            isLink -> {
              val href = target.drop(1)
              // Only https links are opened.
              if (href.startsWith("https://")) runCatching { uriHandler.openUri(href) }
            }
            span.hashtag -> onHashtag(target)
            else -> onMention(target)
          }
        })
        // The finally keeps pushLink and pop balanced, so a failing substring can't leave later
        // text inside this link.
        try { append(cleaned.substring(span.start, span.end)) } finally { pop(idx) }
        cursor = span.end
      }
      append(cleaned.substring(cursor))
    }
  }
  Text(
    annotated,
    style = style,
    color = color,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
    modifier = modifier,
    onTextLayout = { onOverflow(it.hasVisualOverflow) },
  )
}
