package app.momentum.spaces

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * Draws the screenshot if there is one, otherwise the compact or full placeholder chosen by small.
 */
@Composable private fun Thumb(id: String, bmp: ImageBitmap?, small: Boolean) {
    if (bmp != null)
        // Cropping from TopCenter keeps the top of the screenshot visible when its aspect ratio
        // differs from the slot.
        Image(
            bmp,
            null,
            Modifier.fillMaxSize(),
            Alignment.TopCenter,
            contentScale = ContentScale.Crop
        )
    else ModePlaceholder(id, small)
}

@Composable
private fun ModePreview(id: String, bmp: ImageBitmap?, modifier: Modifier) {
    // The bg fill sits behind both the cropped image and the placeholder.
    Box(modifier.background(Momentum.tokens.bg)) {
        if (bmp != null) {
            Image(
                bmp,
                null,
                Modifier.fillMaxSize(),
                Alignment.TopCenter,
                contentScale = ContentScale.Crop
            )
        } else ModePlaceholder(id, small = false)
    }
}

@Composable
private fun ModePlaceholder(id: String, small: Boolean) {
    val tokens = Momentum.tokens
    val mode = modeById(id)
    Column(
        Modifier
            .fillMaxSize()
            .padding(if (small) 6.dp else 32.dp), Arrangement.spacedBy(
            if (small) 6.dp else 12.dp,
            Alignment.CenterVertically
        ), Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(if (small) 34.dp else 96.dp)
                .clip(RoundedCornerShape(if (small) 11.dp else 30.dp))
                .background(tokens.selected.copy(.16f)), Alignment.Center
        ) {
            RoleIcon(
                id,
                null,
                null,
                true,
                tokens.selected,
                if (small) 18.dp else 44.dp
            )
        }
        // The small variant shows only the icon and a one-line short title, so it fits a
        // thumbnail.
        if (!small) {
            Text(
                mode.title,
                color = tokens.text,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center
            )
            Text(
                mode.subtitle,
                color = tokens.muted,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            Text(
                "No preview yet. It opens fresh.".tr(),
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium
            )
        } else Text(
            mode.shortTitle(),
            color = tokens.muted,
            fontSize = 9.sp,
            maxLines = 1
        )
    }
}

// Shortens a count for display, e.g. 1500 -> "1.5k", 25000 -> "25k", 2000000 -> "2M".
fun compactCount(n: Int) = when {
    // Order matters: millions are checked first, then 10_000 and up, which use integer division
    // and so truncate (25_900 -> "25k", 999_999 -> "999k"). 1_000 to 9_999 keep one decimal, and a
    // trailing ".0" is dropped (1_000 -> "1k"). Negative values fall to the plain branch.
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000f).replace(".0M", "M"); n >= 10_000 -> "${n / 1000}k"; n >= 1_000 -> "%.1fk".format(
    n / 1000f
).replace(
    ".0k",
    "k"
); else -> "$n"
}

/**
 * Static locals recompose their whole subtree when the provided value changes. The default applies
 * when nothing is provided.
 */
val LocalReelActionsHost: ProvidableCompositionLocal<ReelActionsHost> =
    staticCompositionLocalOf { reelActionsHostDefault() }

val LocalDoubleTapLike: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { localDoubleTapLikeDefault() }

val LocalModeDot: ProvidableCompositionLocal<ModeDotSlot> =
    staticCompositionLocalOf { modeDotSlotDefault() }
