/*
 * Supplies ready-made composable lambdas, held as fields, that other composables drop into their
 * layouts. The two timing sections hand Choices a list of (value, label) pairs, the current value
 * from TimeLimits and the matching choose method as the callback. The watch history section reads
 * WatchHistory, keeps a remembered flag for its confirmation dialog and calls WatchHistory.clear()
 * only after the user confirms. The two toggles read a flag from HiddenWords or LikeCounts and
 * pass it to ToggleRow with that object's setter. The remaining fields wrap tr-translated strings
 * for dialog titles, buttons and field labels.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

// Shared composable content for the personal controls screens (time limits, watch history, hidden words, like counts).
object ComposableSingletonsPersonalControlsUiKt {
    internal val dailyLimitSection: @Composable () -> Unit = @Composable {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Title(
                "Daily limit",
                "A reminder once you've used Spaces this long today. It shows once a day and never locks you out.",
            )
            // Each entry v in LIMITS becomes the pair v to minutes(v), so the stored value and its
            // shown label stay together. The current dailyLimitMin and chooseLimit let Choices
            // know which pair is selected and where to report a new pick.
            Choices(TimeLimits.LIMITS.map { it to minutes(it) }, TimeLimits.dailyLimitMin, TimeLimits::chooseLimit)
        }
    }

    internal val breakReminderSection: @Composable () -> Unit = @Composable {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Title(
                "Remind me to take breaks",
                "A reminder after this long on Spaces without a break of 5 minutes or more.",
            )
            // Same wiring as the daily limit, but it uses BREAKS, breakMin and chooseBreak, so a
            // change to one section does not touch the other.
            Choices(TimeLimits.BREAKS.map { it to minutes(it) }, TimeLimits.breakMin, TimeLimits::chooseBreak)
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this lambda can be
     * passed straight in as a button's label.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Cancel"))
    }

    internal val clearWatchHistoryTitle: @Composable () -> Unit = @Composable {
        Text(tr("Clear watch history?"))
    }

    internal val clearWatchHistoryMessage: @Composable () -> Unit = @Composable {
        Text(tr("This removes the list from this phone. It can't be undone."))
    }

    /**
     * The LazyItemScope receiver means this content is meant to be the body of an item in a lazy
     * list.
     */
    internal val watchHistorySection: @Composable LazyItemScope.() -> Unit = @Composable {
        val tokens = Momentum.tokens
        // The flag starts false, so the dialog stays hidden until the button is pressed. Because
        // it lives in remember, it is reset if this item leaves composition.
        var confirm by remember { mutableStateOf(false) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                tr("Reels you watch in Flow and videos you open in Watch, on this phone. The last 200 are kept."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // An empty history shows a note instead of the button, so the dialog cannot be opened
            // when there is nothing to clear.
            if (WatchHistory.items.isEmpty()) {
                Text(tr("Nothing yet."), color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            } else {
                OutlinedButton(
                    onClick = { confirm = true },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(tr("Clear history"), color = tokens.error)
                }
            }
        }
        if (confirm) {
            // Dismissing the dialog, pressing Cancel and pressing Clear all set confirm back to
            // false. Only Clear calls WatchHistory.clear() first.
            AlertDialog(
                onDismissRequest = { confirm = false },
                confirmButton = {
                    TextButton(onClick = { WatchHistory.clear(); confirm = false }) {
                        Text(tr("Clear"), color = tokens.error)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirm = false }) { Text(tr("Cancel")) }
                },
                title = { Text(tr("Clear watch history?")) },
                text = { Text(tr("This removes the list from this phone. It can't be undone.")) },
            )
        }
    }

    internal val hideOffensiveCommentsToggle: @Composable () -> Unit = @Composable {
        // The current flag goes to ToggleRow together with chooseOffensive, so any change is
        // written back to HiddenWords.
        val on = HiddenWords.offensive
        ToggleRow(
            "Hide offensive comments",
            "Replies with common insults and swear words (a starter list in English, Hindi and Telugu) fold on this phone.",
            on,
            HiddenWords::chooseOffensive,
        )
    }

    internal val wordOrPhraseLabel: @Composable () -> Unit = @Composable {
        // maxLines = 1 keeps the field label on a single line even when the translation is longer.
        Text(tr("Word or phrase"), maxLines = 1)
    }

    internal val addLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("Add"))
    }

    internal val postsLabel: @Composable () -> Unit = @Composable {
        Text(tr("Posts"))
    }

    internal val storiesLabel: @Composable () -> Unit = @Composable {
        Text(tr("Stories"))
    }

    internal val hideLikeCountsToggle: @Composable () -> Unit = @Composable {
        // The same pattern as the offensive-comments toggle, wired to LikeCounts.hideOthers and
        // chooseHideOthers.
        val on = LikeCounts.hideOthers
        ToggleRow(
            "Hide like and view counts",
            "On other people's posts in Feed, Flow and Pulse, on this phone. You still see the counts on your own posts.",
            on,
            LikeCounts::chooseHideOthers,
        )
    }
}
