/*
 * Holds prebuilt Compose content lambdas: a centered loading spinner for a lazy list item,
 * decorative role icons, button and field labels passed through tr, a described back icon and a
 * circular shrink glyph. Each lambda is created once with the object and then shared, so callers
 * pass the same instance as slot content wherever it is used.
 */
@file:Suppress("ktlint:standard:function-naming")

package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

object ComposableSingletonsWatchUiKt {
    /**
     * JvmField exposes each lambda as a plain static field with no getter.
     */
    @JvmField
    val loadingSpinnerItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner color is a fixed literal rather than a theme token, so it does not
            // follow theme changes.
            CircularProgressIndicator(color = Color(0xFFA77BFF))
        }
    }

    /**
     * A null contentDescription makes these icons decorative, so accessibility services skip them.
     */
    @JvmField
    val channelsIcon: @Composable () -> Unit = { RoleIcon("channels", contentDescription = null, size = 20.dp) }

    @JvmField
    val shareMomentumIcon: @Composable () -> Unit = { RoleIcon("share-momentum", contentDescription = null, size = 20.dp) }

    @JvmField
    val shareLabel: @Composable () -> Unit = { Text(tr("Share")) }

    /**
     * The RowScope receiver lets these labels fill row-scoped content slots such as a button's
     * content.
     */
    @JvmField
    val playNowLabel: @Composable RowScope.() -> Unit = { Text(tr("Play now")) }

    @JvmField
    val tryAgainLabel: @Composable RowScope.() -> Unit = { Text(tr("Try again")) }

    @JvmField
    val tryAgainLabel2: @Composable RowScope.() -> Unit = { Text(tr("Try again")) }

    @JvmField
    val subscribeLabel: @Composable RowScope.() -> Unit = { Text(tr("Subscribe")) }

    /**
     * Unlike the other labels, Cancel forces white text regardless of the surrounding content
     * color.
     */
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancel"), color = Color.White) }

    @JvmField
    val postLabel: @Composable RowScope.() -> Unit = { Text(tr("Post")) }

    /**
     * With no receiver, these fit plain slots such as a text field's label.
     */
    @JvmField
    val addCommentLabel: @Composable () -> Unit = { Text(tr("Add a comment")) }

    @JvmField
    val titleLabel: @Composable () -> Unit = { Text(tr("Title")) }

    @JvmField
    val descriptionLabel: @Composable () -> Unit = { Text(tr("Description (optional)")) }

    /**
     * Unlike the earlier icons, this one carries a translated description, so it is announced.
     */
    @JvmField
    val backButtonIcon: @Composable () -> Unit = {
        RoleIcon(
            "back",
            tr("Back"),
            tint = Momentum.tokens.text,
        )
    }

    /**
     * Draws a 34dp circle filled with black at 35% opacity behind the centered glyph.
     */
    @JvmField
    val shrinkToMiniPlayerGlyph: @Composable () -> Unit = {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(0.35f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "\u2304",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics {
                    // This description is a literal and is not passed through tr, unlike the other
                    // user-facing strings here.
                    contentDescription = "Shrink to the mini player"
                },
            )
        }
    }
}
