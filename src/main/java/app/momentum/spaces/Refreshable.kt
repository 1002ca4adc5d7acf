package app.momentum.spaces

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.momentum.design.Momentum

/**
 * Momentum pull-to-refresh. A thin wrapper over [PullToRefreshBox] so every scrollable
 * surface that can be pulled to refresh shares the one gesture and indicator; the
 * indicator uses the theme's selected colour on its surface colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Refreshable(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    content: @Composable () -> Unit,
) {
    val tokens = Momentum.tokens
    // The same state drives the box's gesture and the indicator, so the indicator follows the
    // actual pull.
    val state = rememberPullToRefreshState()
    // Filling the available space lets the pull gesture be caught anywhere on the surface, and
    // keeps the indicator pinned top-centre within it.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = tokens.surface,
                color = tokens.selected,
            )
        },
        content = { content() },
    )
}
