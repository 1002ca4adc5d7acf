/*
 * Both composables draw the same bundled wordmark bitmap: one shows it whole on a rounded, tinted
 * panel, and the other crops its top-left region onto a canvas.
 */
package app.momentum.design

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The wordmark bitmap on a rounded panel, sized by [height]. */
@Composable
fun MomentumWordmark(
    height: Dp,
    modifier: Modifier = Modifier,
    panelPadding: Dp = 6.dp,
) {
    val image = ImageBitmap.imageResource(R.drawable.momentum_wordmark)
    // Clip comes before background so the tint fills only the rounded shape, and the padding sits
    // inside that tint; aspectRatio then sets the width from the height, so a height of 20.dp
    // gives about 81.dp of image plus 18.dp of side padding by default.
    Image(
        bitmap = image,
        contentDescription = "Momentum",
        modifier = modifier
            .clip(RoundedCornerShape(Geometry.groupInner + 4.dp))
            .background(WordmarkPanel)
            .padding(horizontal = panelPadding * 1.5f, vertical = panelPadding)
            .height(height)
            .aspectRatio(WORDMARK_RATIO),
        contentScale = ContentScale.Fit,
        filterQuality = FilterQuality.High,
    )
}

/** Width-to-height ratio of the wordmark bitmap. */
private const val WORDMARK_RATIO = 4.0507464f

/** Open "O" crest, drawn by cropping the bundled wordmark bitmap. */
@Composable
fun OpenMomentumMark(modifier: Modifier = Modifier) {
    val image = ImageBitmap.imageResource(R.drawable.momentum_wordmark)
    Canvas(modifier.semantics { contentDescription = "Momentum" }) {
        // Select only the top-left "O" region of the full image.
        val sourceMarkSize = (image.width / 3.155814f).roundToInt()
        // For a 1000-pixel-wide bitmap the crop is round(316.88) = 317 wide and round(317 × 335 /
        // 430) = 247 tall, capped at the bitmap's height.
        val sourceMarkHeight = (sourceMarkSize * 335f / 430f).roundToInt().coerceAtMost(image.height)

        // The crop is scaled to fill the whole canvas with no aspect fit, so a canvas of another
        // shape distorts it.
        drawImage(
            image = image,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(sourceMarkSize, sourceMarkHeight),
            dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
            filterQuality = FilterQuality.High,
        )
    }
}
