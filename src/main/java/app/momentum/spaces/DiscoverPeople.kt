/*
 * Draws a horizontal strip of suggested-profile cards under a header with a title and a "See all"
 * action, plus the default initial-letter avatar those cards use. DiscoverPeopleRow keeps no state
 * of its own: each tap on a card, Follow button, dismiss icon or "See all" goes straight to a
 * caller callback. The Follow label and colours change only when the caller passes back a Person
 * whose following or requested flags have changed. InitialAvatar fills the avatar slot unless the
 * caller supplies another composable.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * "Discover people" — a compact horizontal row of suggested profiles. Each card shows an avatar
 * (photo when [avatar] supplies one, else an initial disc), the name, a caption explaining the
 * suggestion, a Follow button (showing "Following" or "Requested" once acted on), and a dismiss ×
 * to hide the suggestion. The card body opens the profile when [onOpen] is given.
 */
@Composable
fun DiscoverPeopleRow(
    items: List<Person>,
    onFollow: (Person) -> Unit,
    onDismiss: (Person) -> Unit,
    onSeeAll: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Discover people",
    onOpen: ((Person) -> Unit)? = null,
    avatar: @Composable (Person) -> Unit = { person -> InitialAvatar(person.name) },
) {
    // An empty list draws nothing, not even the header, so callers need no separate visibility
    // check.
    if (items.isEmpty()) return
    val tokens = Momentum.tokens
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1f on the title pushes the "See all" button to the trailing edge, and its 48dp
        // minimum height keeps the tap target usable.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(title),
                style = MaterialTheme.typography.titleMedium,
                color = tokens.text,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            TextButton(onClick = onSeeAll, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("See all"), color = tokens.selected)
            }
        }
        LazyRow(
            contentPadding = PaddingValues(end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each card's composition attached to its person when items are
            // removed or reordered. Lazy lists reject duplicate keys, so ids must be unique within
            // items.
            items(items.size, key = { items[it].id }) { index ->
                val person = items[index]
                // A fixed 156dp width lines the cards up whatever the name length, and long names
                // are ellipsized to one line instead of widening the card.
                val openModifier = Modifier.width(156.dp)
                // With no onOpen, enabled is false and the card body ignores taps, while the
                // Follow and dismiss controls inside stay active.
                Surface(
                    onClick = { onOpen?.invoke(person) },
                    modifier = openModifier,
                    enabled = onOpen != null,
                    shape = MaterialTheme.shapes.medium,
                    color = tokens.surface,
                ) {
                    // The Box lets the dismiss button sit over the card's top-end corner on top of
                    // the centred column, so a tap there goes to onDismiss rather than opening the
                    // profile.
                    Box(contentAlignment = Alignment.TopStart) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 20.dp, end = 12.dp, bottom = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            avatar(person)
                            Text(
                                person.name,
                                style = MaterialTheme.typography.titleSmall,
                                color = tokens.text,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                            )
                            // The caption falls back step by step. It uses the reason text when
                            // SuggestionReason.text returns non-null, else the handle (username
                            // "ada" gives "@ada"), else the translated default. Setting minLines
                            // and maxLines both to 2 fixes the caption height so the Follow
                            // buttons align across cards.
                            Text(
                                SuggestionReason.text(person.reason)
                                    ?: person.username?.let { "@$it" }
                                    ?: tr("Suggested for you"),
                                style = MaterialTheme.typography.bodySmall,
                                color = tokens.muted,
                                maxLines = 2,
                                minLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                            )
                            // Following or requested both switch the button from the action
                            // colours to the quieter raised/text pair.
                            val filled = person.following || person.requested
                            Button(
                                onClick = { onFollow(person) },
                                modifier = Modifier.padding(top = 6.dp).fillMaxWidth().heightIn(min = 40.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (filled) tokens.raised else tokens.action,
                                    contentColor = if (filled) tokens.text else tokens.onAction,
                                ),
                                contentPadding = PaddingValues(horizontal = 8.dp),
                            ) {
                                // If both flags are true, "Following" wins, because following is
                                // checked first.
                                Text(tr(if (person.following) "Following" else if (person.requested) "Requested" else "Follow"), maxLines = 1)
                            }
                        }
                        IconButton(
                            onClick = { onDismiss(person) },
                            modifier = Modifier.align(Alignment.TopEnd).size(Geometry.touch),
                        ) { RoleIcon("close", tr("Remove suggestion"), tint = tokens.muted, size = 18.dp) }
                    }
                }
            }
        }
    }
}

/** A lightweight initial-circle avatar; the row uses it unless the caller supplies a real photo. */
@Composable
internal fun InitialAvatar(name: String) {
    val tokens = Momentum.tokens
    // The disc is the selected colour at 18% alpha, and the letter uses the same colour at full
    // strength.
    Box(
        modifier = Modifier.size(72.dp).clip(CircleShape).background(tokens.selected.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // The name is trimmed before taking the first character, so "  bob" shows "B". A blank
        // name leaves the disc without a letter. Kotlin's uppercase() is locale-invariant.
        Text(
            name.trim().take(1).uppercase(),
            style = MaterialTheme.typography.headlineMedium,
            color = tokens.selected,
        )
    }
}
