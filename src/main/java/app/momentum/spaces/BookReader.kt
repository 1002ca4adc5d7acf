/*
 * Shows a downloaded book as a PDF, either one page at a time or as two facing pages, and turns
 * pages with an animated curl of the right-hand page. BookLayout decides the mode, the spread
 * count and the labels. PageCurl supplies the fold geometry, and the helpers at the end paint
 * sheets, the gutter and the curl. Three pieces of state drive everything: the saved page index,
 * the Turn in progress and the Animatable touch point. Taps, drags, the chevron buttons and the
 * slider all change that state through go and finish. The Canvas then reads the state on every
 * frame to draw either the resting spread or the curl.
 */
package app.momentum.spaces

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.momentum.account.BookLayout
import app.momentum.account.PageCurl
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

// ---- Geometry lives in app.momentum.account.BookLayout / PageCurl; this file draws and
// ---- handles gestures.

/** A page turn in progress. [from] = first shown spread before the flip. */
internal data class Turn(val from: Int, val corner: PageCurl.Pt, val forward: Boolean)

/**
 * Book reader: shows the pages of a downloaded PDF one at a time, or as facing pages with a
 * gutter shadow when the screen is wide enough, curls pages when turning, and shows a bar at the
 * top (back, title, page label) and at the bottom (previous/next, page slider).
 */
@Composable
internal fun BookReader(vm: BooksViewModel, id: String, close: () -> Unit) {
    val t = Momentum.tokens
    val title = vm.summary(id)?.title ?: vm.localTitle(id) ?: ""
    /**
     * The book is opened once per id. Any exception from the PdfBook constructor becomes null,
     * which leads to the error screen below.
     */
    val book = remember(id) { runCatching { PdfBook(vm.bookFile(id)) }.getOrNull() }
    /**
     * Keyed on the book, so the PDF is closed when the id changes or when the reader leaves
     * composition.
     */
    DisposableEffect(book) { onDispose { book?.close() } }
    // Claim Back while the reader is composed.
    BackHandler(onBack = close)

    // A book that can't be opened is deleted so that Read downloads it again.
    if (book == null || book.pageCount == 0) {
        // Keyed on Unit, so the file is deleted only once per entry into this branch. A book with
        // zero pages is treated the same as one that failed to open.
        LaunchedEffect(Unit) { vm.bookFile(id).delete() }
        Column(
            Modifier
                .fillMaxSize()
                .background(t.bg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(tr("This book couldn't be opened on this phone."), color = t.text, style = MaterialTheme.typography.titleMedium)
            Text(tr("Go back and tap Read again to download it once more."), color = t.muted)
            OutlinedButton(onClick = close) { Text(tr("Back"), color = t.text) }
        }
        // Returning here keeps the rest of the function from running with zero pages, where
        // coerceIn(0, -1) would throw.
        return
    }
    val pages = book.pageCount
    /**
     * This is a zero-based page index, not a spread index. A saved value is clamped into range, so
     * a saved 250 in a 200-page book becomes 199. It survives configuration changes per id.
     */
    var page by rememberSaveable(id) { mutableIntStateOf(vm.savedPage(id).coerceIn(0, pages - 1)) }
    var chromeOn by remember { mutableStateOf(true) }
    /**
     * Every change is persisted, including each step while the slider is dragged.
     */
    LaunchedEffect(page) { vm.savePage(id, page) }
    val paper = Color(0xFFFFFDF8)
    val stage = Color(0xFF2A2724)

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(stage)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        val d = LocalDensity.current
        // Width and height are passed in dp.
        val twoUp = BookLayout.twoUp(maxWidth.value, maxHeight.value, book.aspect)
        val spreads = BookLayout.spreadCount(pages, twoUp)
        // cur is a spread index. The single-page branches below treat it directly as a page
        // number.
        val cur = BookLayout.spreadOf(page, pages, twoUp)
        val buttonH = 64.dp
        // Fit one or two pages to the stage at the book aspect, preserved exactly.
        val sidePad = with(d) { 12.dp.toPx() }
        // The single-page layout reserves room for the top and bottom bars. In two-up mode the
        // bars are hidden on entry, so only a thin margin is kept.
        val topPad = with(d) { (if (twoUp) 8.dp else 60.dp).toPx() }
        val bottomPad = with(d) { (if (twoUp) 8.dp else buttonH).toPx() }
        val stageW = with(d) { maxWidth.toPx() } - 2f * sidePad
        val stageH = with(d) { maxHeight.toPx() } - topPad - bottomPad
        LaunchedEffect(twoUp) { if (twoUp) chromeOn = false }
        val facing = if (twoUp) 2f else 1f
        // Height is limited either by the stage or by the width the spread needs. Example: stageW
        // 1000, stageH 600, aspect 0.7, two-up gives 1000 / 1.4 ≈ 714, so h = 600 and w = 420. The
        // spread is then 840 wide and starts 80 px beyond sidePad.
        val h = minOf(stageH, stageW / (book.aspect * facing))
        val w = h * book.aspect
        val startX = sidePad + (stageW - facing * w) / 2f
        // Centres the page vertically inside the stage, below the top padding.
        val cy = (stageH - h) / 2f + topPad
        // Left edge of the right-hand page: the spine of a two-up spread, else the page's own edge.
        val spineX = if (twoUp) startX + w else startX
        val right = Rect(spineX, cy, spineX + w, cy + h)
        // Used only in two-up mode.
        val left = Rect(startX, cy, startX + w, cy + h)

        // Render the pages of the current, next and previous spreads; drop the rest.
        val rw = w.roundToInt()
        val rh = h.roundToInt()
        // Maps page index to bitmap. The map is recreated when the book or the pixel size changes,
        // so a resize discards every render. Being state, it makes the Canvas redraw as each
        // render lands.
        val bitmaps = remember(book, rw, rh) { mutableStateMapOf<Int, ImageBitmap>() }
        LaunchedEffect(book, cur, twoUp, rw, rh) {
            val wanted = if (twoUp) {
                BookLayout.spread(cur, pages, twoUp).let { listOfNotNull(it.left, it.right) } +
                    BookLayout.spread(cur + 1, pages, twoUp).let { listOfNotNull(it.left, it.right) } +
                    // A backward turn draws the previous spread, curling its right page back over.
                    (if (cur > 0) BookLayout.spread(cur - 1, pages, twoUp).pages else emptyList())
            } else {
                // In single-page mode these are the current page, the following one and the one
                // before, if any.
                listOfNotNull(BookLayout.spread(cur, pages, twoUp).right, (cur + 1).takeIf { it < pages }, (cur - 1).takeIf { it >= 0 })
            }
            // toSet drops pages shared between spreads. Only pages not yet cached are rendered,
            // one after another.
            wanted.toSet().forEach { p -> if (bitmaps[p] == null) bitmaps[p] = book.render(p, rw, rh) }
            // Copying the keys first lets entries be removed without changing the collection being
            // iterated.
            bitmaps.keys.toList().forEach { k -> if (k !in wanted) bitmaps.remove(k) }
        }

        // Paging state (animatable so drags can track the finger and animations can settle).
        val scope = rememberCoroutineScope()
        // Non-null while a drag or flip animation is running. While it is set, go returns early, a
        // new drag does not start and the slider is ignored.
        var turn by remember { mutableStateOf<Turn?>(null) }
        // Canvas-pixel position of the curled corner. When it equals flat(corner), no fold is
        // drawn.
        val touch = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

        // The right-hand page corner nearest to [y].
        fun cornerFor(y: Float) = PageCurl.Pt(right.right, if (y < right.center.y) right.top else right.bottom)

        // Touch point that leaves the page lying flat.
        fun flat(c: PageCurl.Pt) = Offset(c.x, c.y)

        // Touch point that has turned the page fully over the spine.
        fun done(c: PageCurl.Pt) = PageCurl.turned(c, spineX).let { Offset(it.x, it.y) }

        // Clamps a finger position to where PageCurl allows the corner to go, given the spine and
        // the page's top and bottom.
        fun constrain(o: Offset, c: PageCurl.Pt): Offset =
            PageCurl.constrain(PageCurl.Pt(o.x, o.y), c, spineX, right.top, right.bottom).let { Offset(it.x, it.y) }

        // Settle a turn: complete it when [commit], else let the page fall back.
        fun finish(tn: Turn, commit: Boolean): Job = scope.launch {
            // A forward turn commits to done and falls back to flat. A backward turn starts at
            // done and commits by returning to flat, which lays the previous spread's right page
            // back down. Cancelling it goes back to done.
            val target = if (commit == tn.forward) done(tn.corner) else flat(tn.corner)
            touch.animateTo(target, tween(if (commit) 380 else 260))
            // After a forward turn the page becomes the first page of spread from + 1. After a
            // backward turn it becomes the first page of from, which is cur - 1. Clearing turn
            // afterwards returns the Canvas to resting drawing.
            if (commit) page = BookLayout.firstPage(if (tn.forward) tn.from + 1 else tn.from, pages, twoUp)
            turn = null
        }

        // Flip to the adjacent spread.
        fun go(forward: Boolean, y: Float = right.bottom) {
            if (turn != null) return
            // i is the spread drawn on top during the turn, and both i and i + 1 must exist. With
            // 5 spreads, forward from cur 4 gives i + 1 = 5 and returns. Backward from cur 0 gives
            // i = -1 and returns.
            val i = if (forward) cur else cur - 1
            if (i < 0 || i + 1 >= spreads) return
            val corner = cornerFor(y)
            val tn = Turn(i, corner, forward)
            scope.launch {
                // The touch point is snapped before turn is set, so the first frame that draws
                // this turn never uses the previous touch position.
                touch.snapTo(if (forward) flat(corner) else done(corner))
                turn = tn
                finish(tn, true)
            }
        }

        // ── Page stage (Canvas) ─────────────────────────────────────────
        val canvasMod = Modifier.fillMaxSize().semantics { contentDescription = tr("{0}, page {1}", title, BookLayout.label(cur, pages, twoUp)) }
        // Both detectors are keyed on twoUp, cur and w. They restart when those change, so their
        // lambdas see the current spread and page rectangles.
        val withNav = canvasMod
            .pointerInput(twoUp, cur, w) {
                // Taps beside the pages turn them; taps elsewhere toggle the bars.
                detectTapGestures { pos ->
                    when {
                        // A tap right of the right-hand page goes forward. Its y picks the top or
                        // bottom corner.
                        pos.x > right.right -> go(true, pos.y)
                        // In two-up mode, spineX minus the page width is the left page's outer
                        // edge. In single mode the page's own left edge is used instead.
                        pos.x < (if (twoUp) spineX - right.width else spineX) -> go(false, pos.y)
                        else -> chromeOn = !chromeOn
                    }
                }
            }
            .pointerInput(twoUp, cur, w) {
                // A drag curls the right-hand page after the finger; past the page middle it turns.
                var dragged: Turn? = null
                // The corner is chosen from where the drag began. The first onDrag may report a
                // point that has already moved.
                var startY = 0f
                detectDragGestures(
                    onDragStart = { pos -> startY = pos.y },
                    onDrag = { change, drag ->
                        if (dragged == null && turn == null) {
                            // A leftward first movement means a forward turn.
                            val forward = drag.x < 0f
                            val i = if (forward) cur else cur - 1
                            // Same range check as go. If it fails, the drag is ignored and not
                            // consumed.
                            if (i >= 0 && i + 1 < spreads) {
                                val tn = Turn(i, cornerFor(startY), forward)
                                dragged = tn
                                turn = tn
                            }
                        }
                        val tn = dragged ?: return@detectDragGestures
                        change.consume()
                        val pos = change.position
                        scope.launch { touch.snapTo(constrain(pos, tn.corner)) }
                    },
                    onDragEnd = {
                        dragged?.let { tn ->
                            dragged = null
                            // Releasing decides by the touch point's x, not the finger's. Example:
                            // a right page from 500 to 920 has its centre at 710. A forward drag
                            // released at x 650 commits, and one released at 760 falls back.
                            val x = touch.value.x
                            finish(tn, if (tn.forward) x < right.center.x else x > right.center.x)
                        }
                    },
                    onDragCancel = {
                        dragged?.let { tn ->
                            dragged = null
                            // A cancelled gesture never commits.
                            finish(tn, false)
                        }
                    },
                )
            }
        Canvas(withNav) {
            val tn = turn
            // While turning, the Canvas shows spread from rather than cur. For a backward turn
            // that is the previous spread.
            val shownSpread = tn?.from ?: cur
            val spread = BookLayout.spread(shownSpread, pages, twoUp)
            if (tn == null) {
                // Resting: current spread on its pages.
                if (twoUp) spread.left?.let { drawSheet(bitmaps[it], left, paper) }
                spread.right?.let { drawSheet(bitmaps[it], right, paper) }
                // The gutter is drawn only when both facing pages exist.
                if (twoUp && spread.left != null && spread.right != null) drawGutter(spineX, cy, h)
            } else {
                // Turning: the next spread lies underneath while the right-hand page curls over it.
                val next = BookLayout.spread(shownSpread + 1, pages, twoUp)
                if (twoUp) spread.left?.let { drawSheet(bitmaps[it], left, paper) }
                // The right page of the next spread lies under the curling page.
                next.right?.let { drawSheet(bitmaps[it], right, paper) }
                if (twoUp && spread.left != null && next.right != null) drawGutter(spineX, cy, h)
                val front = spread.right?.let { bitmaps[it] }
                // In two-up mode the flap's reverse side is the next spread's left page. In single
                // mode there is none, so drawCurl shows paper with the front faintly through it.
                val back = if (twoUp) next.left?.let { bitmaps[it] } else null
                drawCurl(front, back, !twoUp, right, tn.corner, PageCurl.Pt(touch.value.x, touch.value.y), paper)
            }
        }
        // The bars overlay the Canvas without shifting it. Taps on the page area toggle chromeOn.
        AnimatedVisibility(chromeOn, Modifier.align(Alignment.TopCenter), fadeIn(), fadeOut()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = close, modifier = Modifier.size(48.dp)) {
                    RoleIcon("back", tr("Back"), tint = Color.White)
                }
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(BookLayout.label(cur, pages, twoUp), Modifier.padding(end = 12.dp), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelLarge)
            }
        }

        AnimatedVisibility(chromeOn, Modifier.align(Alignment.BottomCenter), fadeIn(), fadeOut()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // go also refuses out-of-range turns, so this enabled flag only mirrors that
                // check.
                IconButton(onClick = { go(false) }, enabled = cur > 0, modifier = Modifier.size(48.dp)) {
                    RoleIcon(
                        "chevron",
                        tr("Previous page"),
                        Modifier.graphicsLayer { scaleX = -1f },
                        tint = if (cur > 0) Color.White else Color.White.copy(alpha = 0.3f),
                    )
                }
                // At least two spreads are needed, or the value range would collapse to 0..0.
                if (spreads > 1) {
                    // The slider works in spreads. A value of 3.4 rounds to spread 3, and page
                    // becomes that spread's first page.
                    Slider(
                        value = cur.toFloat(),
                        onValueChange = { if (turn == null) page = BookLayout.firstPage(it.roundToInt(), pages, twoUp) },
                        modifier = Modifier.weight(1f).semantics { contentDescription = tr("Go to page") },
                        valueRange = 0f..(spreads - 1).toFloat(),
                        colors = SliderDefaults.colors(
                            thumbColor = Color.White,
                            activeTrackColor = t.selected,
                            inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                        ),
                    )
                } else {
                    Box(Modifier.weight(1f))
                }
                // Enabled only before the last spread, matching go's check that i + 1 < spreads.
                IconButton(onClick = { go(true) }, enabled = cur < spreads - 1, modifier = Modifier.size(48.dp)) {
                    RoleIcon("chevron-right", tr("Next page"), tint = if (cur < spreads - 1) Color.White else Color.White.copy(alpha = 0.3f))
                }
            }
        }
    }
}

// ---- drawing helpers --------------------------------------------------------------

private fun DrawScope.drawSheet(img: androidx.compose.ui.graphics.ImageBitmap?, r: Rect, paper: Color) {
    // A translucent rectangle offset by 3 and 5 px is drawn first, so the sheet covers all of it
    // except a shadow edge at the right and bottom.
    drawRect(Color.Black.copy(alpha = 0.25f), Offset(r.left + 3f, r.top + 5f), r.size) // soft shadow
    if (img != null) {
        // The bitmap is scaled into the rectangle, rounded to whole pixels.
        drawImage(img, dstOffset = androidx.compose.ui.unit.IntOffset(r.left.roundToInt(), r.top.roundToInt()), dstSize = androidx.compose.ui.unit.IntSize((r.right - r.left).roundToInt(), (r.bottom - r.top).roundToInt()))
    } else {
        // Plain paper stands in until the page's bitmap has been rendered.
        drawRect(paper, r.topLeft, r.size)
    }
}

private fun DrawScope.drawGutter(spineX: Float, top: Float, height: Float) {
    // The width is in raw pixels, not dp.
    val band = 28f
    // Two gradients darken toward the spine from both sides. The right-hand one is slightly
    // stronger at the spine.
    drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)), spineX - band, spineX), Offset(spineX - band, top), Size(band, height))
    drawRect(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.2f), Color.Transparent), spineX, spineX + band), Offset(spineX, top), Size(band, height))
}

/** Closed path through the points of [poly]. */
private fun path(poly: List<PageCurl.Pt>): Path {
    val path = Path()
    poly.forEachIndexed { i, p ->
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    // Fewer than three points would give an empty shape, so callers check the size first.
    path.close()
    return path
}

/**
 * Draws the page [r] folded along the line between [corner] and [touch]: the part that stays
 * flat, a shadow on it, and the folded-over flap showing [back] (or paper with [front] faintly
 * through it when [showThrough]).
 */
private fun DrawScope.drawCurl(
    front: ImageBitmap?,
    back: ImageBitmap?,
    showThrough: Boolean,
    r: Rect,
    corner: PageCurl.Pt,
    touch: PageCurl.Pt,
    paper: Color,
) {
    val sheet = PageCurl.rect(r.left, r.top, r.right, r.bottom)
    val fold = PageCurl.fold(corner, touch)
    // A null fold is treated as an unfolded page.
    if (fold == null) {
        drawSheet(front, r, paper)
        return
    }
    val stay = PageCurl.clip(sheet, fold, false)
    val lifted = PageCurl.clip(sheet, fold, true)
    // The flap is the lifted part of the page reflected across the fold line. travel is how far
    // the corner has moved from its resting point.
    val flap = lifted.map { fold.reflect(it) }
    val travel = corner.minus(touch).length
    // Fewer than three points means nothing of the page stays flat, so the front is skipped.
    if (stay.size >= 3) {
        clipPath(path(stay)) {
            if (front != null) {
                drawImage(front, dstOffset = IntOffset(r.left.roundToInt(), r.top.roundToInt()), dstSize = IntSize((r.right - r.left).roundToInt(), (r.bottom - r.top).roundToInt()))
            } else {
                drawRect(paper, r.topLeft, r.size)
            }
        }
    }
    if (lifted.size < 3) return
    val mid = fold.mid
    val normal = fold.normal
    // The shadow length is 0.35 × travel, clamped to 4..48. A travel of 100 gives 35, 200 gives
    // 48, and 5 gives 4.
    val shade = min(48f, 0.35f * travel).coerceAtLeast(4f)
    // Shadow cast along the fold onto the uncovered area.
    clipPath(path(lifted)) {
        drawRect(
            Brush.linearGradient(
                listOf(Color.Black.copy(alpha = 0.38f), Color.Transparent),
                Offset(mid.x, mid.y),
                Offset(mid.x + normal.x * shade, mid.y + normal.y * shade),
            ),
            Offset.Zero,
            size,
        )
    }
    val m = fold.matrix()
    val matrix = Matrix()
    // The six values of m fill the first two rows of the Android matrix, and the last row is the
    // identity 0, 0, 1.
    matrix.setValues(floatArrayOf(m[0], m[1], m[2], m[3], m[4], m[5], 0f, 0f, 1f))
    val flapPath = path(flap)
    // Drop shadow under the flap.
    translate(3f, 6f) {
        drawPath(flapPath, Color.Black.copy(alpha = 0.22f))
    }
    // The platform canvas is used so a bitmap can be drawn through an arbitrary matrix. save and
    // restore keep the clip and transforms from leaking into the Compose drawing that follows.
    val canvas = drawContext.canvas.nativeCanvas
    canvas.save()
    canvas.clipPath(flapPath.asAndroidPath())
    val dst = RectF(r.left, r.top, r.right, r.bottom)
    if (back != null) {
        // The back page is mirrored horizontally before being folded over.
        val backMatrix = Matrix(matrix)
        val mirror = Matrix()
        // The mirror maps x to left + right − x, for example 500 to 920 for a page spanning
        // 500–920. preConcat applies the mirror before the fold transform.
        mirror.setValues(floatArrayOf(-1f, 0f, r.left + r.right, 0f, 1f, 0f, 0f, 0f, 1f))
        backMatrix.preConcat(mirror)
        canvas.concat(backMatrix)
        canvas.drawBitmap(back.asAndroidBitmap(), null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
    } else {
        // Compose colour channels run from 0 to 1, so they are scaled to 0..255 for an opaque
        // platform colour.
        canvas.drawColor(android.graphics.Color.argb(255, (paper.red * 255f).toInt(), (paper.green * 255f).toInt(), (paper.blue * 255f).toInt()))
        if (showThrough && front != null) {
            canvas.concat(matrix)
            // An alpha of 34 out of 255 gives about 13% opacity. The front is drawn through the
            // fold transform, so it appears reversed, as if seen through the sheet.
            canvas.drawBitmap(front.asAndroidBitmap(), null, dst, Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 34 })
        }
    }
    canvas.restore()
    // Shading across the flap from the fold outwards.
    clipPath(flapPath) {
        drawRect(
            Brush.linearGradient(
                listOf(Color.Black.copy(alpha = 0.22f), Color.Transparent, Color.White.copy(alpha = 0.1f)),
                Offset(mid.x, mid.y),
                Offset(mid.x - normal.x * shade * 2.5f, mid.y - normal.y * shade * 2.5f),
            ),
            Offset.Zero,
            size,
        )
    }
    // A faint 1.2 px outline separates the flap from the page beneath.
    drawPath(flapPath, Color.Black.copy(alpha = 0.12f), style = Stroke(1.2f))
}
