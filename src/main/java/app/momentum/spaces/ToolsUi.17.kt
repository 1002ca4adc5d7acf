package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum

private val COL_W = 96.dp
private val NUM_W = 44.dp

@Composable
private fun SheetGrid(model: ToolsViewModel, version: Int, onTap: (Int, Int) -> Unit) {
    val tokens = Momentum.tokens
    val sheet = model.sheet
    // Recomputed only when version changes: at least 100 rows, or 40 spare rows past the used ones
    // (150 used rows gives 190).
    val rows = remember(version) { maxOf(100, sheet.usedRows + 40) }
    // Same rule for columns: at least 26, or 6 spare past the used ones.
    val cols = remember(version) { maxOf(26, sheet.usedCols + 6) }
    val hScroll = rememberScrollState()
    // With 26 columns this is 26 × 96 + 44 = 2540dp.
    val gridWidth = COL_W * cols + NUM_W
    // LazyColumn composes only the rows near the viewport.
    val listState = rememberLazyListState()

    val borderColor = tokens.border.copy(alpha = 0.22f)

    // Keep the selection visible with the minimum scroll: move the list only
    // when the selected row is not fully on screen. A row ending inside the
    // bottom 120px counts as hidden.
    val anchor by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // Keyed on the first visible index as well, so the check runs again after any scroll that
    // changes it.
    LaunchedEffect(model.selRow, anchor) {
        val info = listState.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == model.selRow }
        val fullyVisible = item != null && item.offset >= 0 &&
            item.offset + item.size <= info.viewportEndOffset - 120
        // An empty visible list means no layout has happened yet, so nothing is measured and no
        // scroll is attempted.
        if (info.visibleItemsInfo.isNotEmpty() && !fullyVisible) {
            // Puts the selected row third from the top, clamped to 0 for rows 0 and 1.
            listState.animateScrollToItem(maxOf(0, model.selRow - 2))
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().horizontalScroll(hScroll),
    ) {
        // horizontalScroll measures its content with unbounded width, so this fixed width gives
        // the header and the lazy rows one shared finite width.
        Column(modifier = Modifier.width(gridWidth).fillMaxHeight()) {
            Row(modifier = Modifier.background(tokens.surface), verticalAlignment = Alignment.Top) {
                // Corner cell above the row-number column, NUM_W wide.
                Box(Modifier.size(NUM_W, 28.dp).border(0.5.dp, borderColor))
                for (c in 0 until cols) {
                    Box(
                        modifier = Modifier
                            .size(COL_W, 28.dp)
                            .border(0.5.dp, borderColor)
                            .background(if (c == model.selCol) tokens.selected.copy(alpha = 0.16f) else Color.Transparent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = CellRef.colName(c), color = if (c == model.selCol) tokens.selected else tokens.muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            // Bottom padding keeps the last rows reachable.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 120.dp),
            ) {
                sheetGridContent(
                    rows = rows,
                    model = model,
                    tokens = tokens,
                    borderColor = borderColor,
                    cols = cols,
                    version = version,
                    sheet = sheet,
                    onTap = onTap,
                )
            }
        }
    }
}
