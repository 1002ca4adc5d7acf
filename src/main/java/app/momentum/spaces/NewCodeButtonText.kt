/*
 * Draws a button label: the translated "New code" text in the selected colour from the tokens
 * passed to the constructor.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class NewCodeButtonText(private val tokens: MomentumTokens) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(text = tr("New code"), color = tokens.selected)
    }
}
