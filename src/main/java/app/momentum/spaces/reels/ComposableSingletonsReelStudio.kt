/*
 * Holds fixed UI labels as top-level composable lambdas, each drawing one Text whose string goes
 * through tr. Lambdas with a RowScope receiver fit slots that take row content, such as Material 3
 * button content. The receiverless ones fit title, message and placeholder slots. As top-level
 * vals, each lambda is created once, so callers pass the same instance on every recomposition.
 */
package app.momentum.spaces.reels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.momentum.design.Momentum
import app.momentum.design.tr

// Shared composable lambdas for the reel studio's dialogs, buttons and text fields.
internal val saveDraftButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Save draft"),
    )
}

/**
 * This is the only label here that sets a colour, taking the error token from Momentum.tokens;
 * every other label keeps the Text default.
 */
internal val discardButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Discard"),
        color = Momentum.tokens.error,
    )
}

internal val keepEditingButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Keep editing"),
    )
}

internal val leaveStudioTitle: @Composable () -> Unit = { Text(text = tr("Leave the studio?")) }

internal val leaveStudioMessage: @Composable () -> Unit = {
    Text(
        text = tr("Your reel is kept in Drafts on this phone, so you can finish it later."),
    )
}

/**
 * Next and Share are the only labels set to SemiBold.
 */
internal val nextButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Next"),
        fontWeight = FontWeight.SemiBold,
    )
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Cancel"),
    )
}

internal val deleteDraftTitle: @Composable () -> Unit = { Text(text = tr("Delete this draft?")) }

internal val deleteDraftMessage: @Composable () -> Unit = {
    Text(
        text =
            tr(
                "Its clips and voice-over are removed from this phone. This can't be undone.",
            ),
    )
}

/**
 * Text field placeholder slots take a receiverless lambda, so this type has no RowScope.
 */
internal val overlayTextPlaceholder: @Composable () -> Unit = { Text(text = tr("Your text (any language)")) }

internal val musicSearchPlaceholder: @Composable () -> Unit = { Text(text = tr("Search title or artist")) }

internal val moreTracksButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("More tracks"),
    )
}

internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Done"),
    )
}

internal val captionPlaceholder: @Composable () -> Unit = { Text(text = tr("Write a caption…")) }

internal val shareButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Share"),
        fontWeight = FontWeight.SemiBold,
    )
}
