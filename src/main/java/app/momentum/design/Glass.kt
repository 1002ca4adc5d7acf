package app.momentum.design

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Bottom space content must leave so it stays clear of the island. */
val LocalIslandClearance = compositionLocalOf { 0.dp }

/** Content captured behind the dock; null = plain translucent fill (no backdrop-effects). */
private val LocalBackdrop = compositionLocalOf<Backdrop?> { null }

/**
 * The single glass-dock frame. On API 31+ the host content is recorded into a graphics layer and
 * the surfaces blur it through the origin-translated `drawLayer` (see [GlassSurface]). When blur
 * is off, or [GlassPreferences] solid is on, the content is drawn directly over `bg`. The island
 * floats over this frame, anchored above the navigation-bar inset.
 *
 * Also owns auto-hide: the scroll state withdraws the island while scrolling.
 */
@Composable
fun GlassDock(
    modifier: Modifier = Modifier,
    scroll: IslandScrollState = remember { IslandScrollState() },
    islandVisible: Boolean = true,
    blurContent: Boolean = true,
    island: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val tokens = Momentum.tokens
    val layer = rememberGraphicsLayer()
    var originWindow by remember { mutableStateOf(Offset.Zero) }
    var islandClearance by remember { mutableStateOf(0.dp) } // measured island height
    val density = LocalDensity.current
    val solid = GlassPreferences.rememberSolid()
    // BlurEffect needs API 31 (S). Only the island reads the layer, so recording is skipped while
    // the island is hidden.
    val blur = islandVisible && blurContent && !solid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val nestedScroll = remember(scroll) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // This only observes scrolling. Returning Zero leaves all remaining scroll to the
                // parents.
                scroll.onScroll(consumed.y)
                return Offset.Zero
            }
        }
    }

    // While hidden, the island comes back on its own after a quiet beat. Keyed on `moves` so
    // repeated scrolls restart the timer.
    val moves = scroll.moves
    // A new `moves` value cancels the pending delay. The island reappears only after 650 ms with
    // no further scroll.
    LaunchedEffect(scroll, moves) {
        if (scroll.hidden) {
            delay(650)
            scroll.show()
        }
    }

    Box(modifier = modifier.fillMaxSize().nestedScroll(nestedScroll)) {
        // For example, a 24dp inset and a 64dp island give 24 + 4 + 64 + 12 = 104dp of clearance.
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Padding for screens' CTA bars: float above the island while showing, none otherwise.
        val clearance = if (islandVisible) bottomInset + 4.dp + islandClearance + 12.dp else 0.dp

        CompositionLocalProvider(LocalIslandClearance provides clearance) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { originWindow = it.positionInRoot() }
                    .drawWithContent {
                        // The frame is recorded into the layer and then drawn from it, so the
                        // content is drawn once on screen and also kept for the surfaces. Because
                        // background sits inside this modifier, the recorded frame includes the bg
                        // fill.
                        if (blur) {
                            // Capture the current frame into the layer so surfaces can blur it.
                            layer.record { this@drawWithContent.drawContent() }
                            drawLayer(layer)
                        } else {
                            drawContent()
                        }
                    }
                    .background(tokens.bg),
            ) {
                content()
            }
        }

        if (islandVisible) {
            // The height is measured inside the inset and 4dp padding, so the clearance adds those
            // back. While hidden, the last measured height stays stored but is not used.
            CompositionLocalProvider(
                LocalBackdrop provides Backdrop(layer = layer, origin = originWindow, enabled = blur),
            ) {
                // The island's measured height feeds the clearance above.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(bottom = 4.dp)
                        .onGloballyPositioned { islandClearance = with(density) { it.size.height.toDp() } },
                    contentAlignment = Alignment.Center,
                ) {
                    island()
                }
            }
        }
    }
}

/**
 * Glass surface primitive: a blur of the dock's backdrop layer (offset by the delta between the
 * surface's and source's on-screen origins) plus a fill tint, a top sheen, and a hairline border,
 * with a color-tinted shadow. Falls back to a solid `surface` fill when no backdrop is enabled.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(28.dp),
    elevation: Dp = 14.dp,
    /** Island tint even without backdrop-effects. */
    translucent: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val tokens = Momentum.tokens
    val backdrop = LocalBackdrop.current
    var ownOrigin by remember { mutableStateOf(Offset.Zero) }
    // Outside a GlassDock the backdrop is null, so the surface takes the solid or island fill.
    val glass = backdrop != null && backdrop.enabled
    // The shadow comes before the clip, so it draws outside the shape. The clip then bounds the
    // blur, fill, sheen and hairline.
    Box(
        modifier = modifier
            .onGloballyPositioned { ownOrigin = it.positionInRoot() }
            .shadow(elevation, shape, clip = false, ambientColor = tokens.action, spotColor = Color.Black)
            .clip(shape),
    ) {
        if (glass) {
            Canvas(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Clamp extends the edge pixels outward, so the blur does not fade to
                        // transparent at the surface's bounds.
                        renderEffect = BlurEffect(28.dp.toPx(), 28.dp.toPx(), TileMode.Clamp)
                    },
            ) {
                val canvas = drawContext.canvas
                // The saturation filter covers everything drawn until the matching restore below.
                // Each save here must pair with exactly one restore.
                canvas.saveLayer(
                    Rect(Offset.Zero, size),
                    Paint().apply {
                        // Boost the saturation of the drawn backdrop.
                        colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(1.25f) })
                    },
                )
                // Translating by the dock origin minus this surface's origin lines the backdrop up
                // with what sits behind the surface. With the dock at (0, 0) and the surface at
                // (16, 700), the shift is (-16, -700), so the backdrop pixel at (16, 700) lands at
                // this surface's top-left corner.
                val offset = backdrop!!.origin - ownOrigin
                drawContext.transform.translate(offset.x, offset.y)
                // The finally undoes the shift even if drawing throws, so later draws on this
                // canvas are not left offset.
                try {
                    drawLayer(backdrop.layer)
                } finally {
                    drawContext.transform.translate(-offset.x, -offset.y)
                }
                drawContext.canvas.restore()
            }
        }
        // Uniform fill over everything: solid surface when no backdrop sits behind, else the
        // island color. `translucent` takes the island fill even without backdrop-effects.
        Box(
            Modifier
                .matchParentSize()
                .background(if (!glass && !translucent) tokens.surface else tokens.island),
        )
        // endY is in pixels, not dp, so the sheen's height varies with screen density.
        Box( // sheen
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = if (tokens.isDark) 0.09f else 0.45f), Color.Transparent),
                        endY = 60f,
                    ),
                ),
        )
        Box( // hairline
            Modifier
                .matchParentSize()
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(
                            tokens.text.copy(alpha = if (tokens.isDark) 0.30f else 0.16f),
                            tokens.border.copy(alpha = 0.18f),
                        ),
                    ),
                    shape,
                ),
        )
        // The content goes last, so it draws above the fill, sheen and hairline.
        content()
    }
}
