package app.momentum.spaces

import androidx.compose.ui.unit.dp

/** File types the pickers accept. */
private val OPEN_TYPES = arrayOf(
    "application/pdf", ToolsViewModel.Kind.Doc.mime, ToolsViewModel.Kind.Sheet.mime, "text/csv",
    "text/comma-separated-values",
    "text/plain", "application/msword", "application/vnd.ms-excel",
    "application/octet-stream", "application/zip",
)

/**
 * Grid sizes are in dp, so cells keep the same physical size across screen densities.
 */
private val COL_W = 96.dp
private val ROW_H = 40.dp
private val NUM_W = 44.dp

/** Formula tokens offered for quick entry. */
private val QUICK = listOf("=", "SUM(", "AVERAGE(", "MIN(", "MAX(", "COUNT(", "+", "-", "*", "/", "(", ")", ":", ",")
