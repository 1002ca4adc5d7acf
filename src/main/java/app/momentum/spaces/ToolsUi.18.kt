/*
 * Draws a spreadsheet grid with a fixed header row of column letters above a vertically scrolling
 * body, and a row-number plate at the start of each row. SheetGrid measures the available width
 * and, when the full grid is wider, shrinks the whole grid with a graphics-layer scale. Each cell
 * gets its text, value kind and formula flag from the Sheet, its selection state from vm.selRow
 * and vm.selCol, and a click reports its row and column to onCellClick. The revision parameter is
 * read inside every cell so that sheet edits reach the cells.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.momentum.design.LocalMomentumTokens

// Fixed column/row sizing. The header Row sits outside the LazyColumn, so it never scrolls.
private val COL_W = 96.dp
/**
 * Height shared by header cells and body cells, so each body row lines up under the header.
 */
private val ROW_H = 40.dp
/**
 * Width of the row-number plates and of the header corner cell; it is added once to the grid
 * width.
 */
private val NUM_W = 44.dp

/** The number table — the actual grid. */
@Composable
private fun SheetGrid(
    vm: ToolsViewModel,
    sheet: Sheet,
    revision: Int,
    onCellClick: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = LocalMomentumTokens.current
    val scheme = MaterialTheme.colorScheme
    val cols = ToolsViewModel.COLS
    val rows = ToolsViewModel.ROWS
    val gridBorder = scheme.outlineVariant

    BoxWithConstraints(modifier) {
        val viewportWidth: Dp = maxWidth
        // Full unscaled width: with 10 columns this is 96 × 10 + 44 = 1004dp.
        val gridWidth = COL_W * cols + NUM_W
        // Condensed = the grid is wider than the available space: scale the content to
        // fit, capped at 1×.
        val fit = if (gridWidth > viewportWidth) (viewportWidth / gridWidth) else 1f
        // The threshold keeps a ratio that only differs from 1 by rounding from counting as
        // condensed. For example, a 360dp viewport and a 1004dp grid give fit ≈ 0.359, so the grid
        // is condensed.
        val condensed = fit < 0.999f

        // Each axis has its own list state: LazyRow for the column headers, LazyColumn
        // for the rows.
        val hScroll = rememberLazyListState()
        val vScroll = rememberLazyListState()

        // Letters whose column lies outside the visible header range are hidden.
        val hOffScreen = remember {
            // derivedStateOf recomputes only when the header list's layout info changes. With no
            // visible items, both ends default to 0, so only column 0 counts as shown. The range
            // assumes the visible items are contiguous.
            derivedStateOf {
                val info = hScroll.layoutInfo
                val first = info.visibleItemsInfo.firstOrNull()?.index ?: 0
                val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
                val range = first..last
                (0 until cols).filterNot { it in range }.toSet()
            }
        }

        // A condensed grid is pinned to the top-left to match the scale origin below; otherwise
        // the narrower grid is centred.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = if (condensed) Alignment.TopStart else Alignment.TopCenter
        ) {
        // wrapContentWidth with unbounded = true lets the Column measure at the full gridWidth
        // even when that exceeds the Box. The graphics layer then scales only the drawing, not the
        // measured size.
        Column(
            modifier = Modifier
                .then(if (condensed) Modifier.graphicsLayer {
                    scaleX = fit; scaleY = fit
                    // Scaling from the top-left corner keeps the shrunken grid flush with the
                    // TopStart alignment; a centre origin would shift it away from the edge.
                    transformOrigin = TransformOrigin(0f, 0f)
                } else Modifier)
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .width(gridWidth)
        ) {
        // Column headers, with the info compass in the corner cell.
        Row {
            // The corner cell has the same size as the row-number plates, so the column letters
            // sit over their columns.
            Box(
                Modifier
                    .size(NUM_W, ROW_H)
                    .background(scheme.surfaceVariant)
                    .border(0.5.dp, gridBorder)
            ) {
                AxisCompass(
                    sizeDp = 36,
                    fontSize = 12,
                    iconSize = 12,
                    high = t.selected,
                    low = t.zoomDot,
                    action = t.action,
                    onInfo = { vm.openLessonGuide() },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // The header list has its own state and user scrolling is turned off, so the header
            // does not scroll by itself.
            LazyRow(state = hScroll, userScrollEnabled = false) {
                items(cols) { c ->
                    Box(
                        Modifier
                            .size(COL_W, ROW_H)
                            .alpha(if (c in hOffScreen.value) 0f else 1f)
                            .background(scheme.surfaceVariant)
                            .border(0.5.dp, gridBorder),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(CellRef.columnName(c), color = t.muted,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }

        // weight(1f) gives the body the height left below the header row. The user can scroll
        // it directly.
        LazyColumn(state = vScroll, modifier = Modifier.weight(1f), userScrollEnabled = true) {
            // Keying by row index keeps each row's item identity stable while scrolling.
            items(rows, key = { it }) { r ->
                Row(verticalAlignment = Alignment.Top) {
                    // Row-number plate, tinted when the selection is in this row.
                    Box(
                        Modifier
                            .size(NUM_W, ROW_H)
                            .background(
                                if (r == vm.selRow) t.selected.copy(alpha = 0.16f)
                                else t.surface
                            )
                            .border(0.5.dp, gridBorder),
                        contentAlignment = Alignment.Center
                    ) {
                        // Rows are stored from 0 but shown from 1.
                        Text("${r + 1}", color = if (r == vm.selRow) t.selected else t.muted,
                            style = MaterialTheme.typography.labelMedium)
                    }
                    // Every column of a row is composed at once inside a plain Row, so the body
                    // has no horizontal virtualisation.
                    for (c in 0 until cols) {
                        // A cell is selected only when both the row and the column match the view
                        // model's selection.
                        val selected = r == vm.selRow && c == vm.selCol
                        // Reading the revision ties each cell's value to the sheet's edits.
                        val value = if (revision >= 0) sheet.value(r, c) else CellValue.Empty
                        val text = sheet.display(r, c)
                        // Remembering the lambda, keyed on the callback and the coordinates, hands
                        // clickable the same instance across recompositions until one of these
                        // changes.
                        val onClick = remember(onCellClick, r, c) { { onCellClick(r, c) } }
                        Box(
                            Modifier
                                .size(COL_W, ROW_H)
                                .border(
                                    if (selected) 2.dp else 0.5.dp,
                                    if (selected) t.selected else gridBorder,
                                )
                                .clickable(onClickLabel = CellRef.name(r, c), onClick = onClick)
                                .padding(horizontal = 6.dp, vertical = 0.dp),
                            // End-align numbers so values line up in the columns.
                            contentAlignment =
                                if (value is CellValue.Num) Alignment.CenterEnd else Alignment.CenterStart
                        ) {
                            // An empty display string draws no Text, but the cell still keeps its
                            // border and click target.
                            if (text.isNotEmpty()) {
                                Text(
                                    text,
                                    color = if (value is CellValue.Err) t.error else t.text,
                                    fontWeight = if (sheet.isFormula(r, c)) FontWeight.Medium else FontWeight.Normal,
                                    overflow = TextOverflow.Clip, softWrap = false, maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                         }
                    }
                }
            }
        }
        }
        }  // close the fit-scale wrapper
    }
}
