/*
 * Supplies the translated "+ Add task" label as a composable row-content lambda, coloured with the
 * tokens' selected colour.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class BoardAddTaskLabel(
        private val tokens: MomentumTokens,
    ) : @Composable (RowScope) -> Unit {
        @Composable
        override fun invoke(RowScope: RowScope) {
            Text(tr("+ Add task"), color = tokens.selected)
        }
    }
