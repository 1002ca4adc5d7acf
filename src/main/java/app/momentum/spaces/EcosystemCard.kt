/*
 * Draws one rounded card with two translated lines: a title in the theme's text colour and a
 * smaller line in the muted colour. The first padding spaces the card from its neighbours before
 * the background is painted, and the second padding insets the text inside it.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.EcosystemCopy
import app.momentum.design.Momentum
import app.momentum.design.MomentumShapes
import app.momentum.design.tr

/** The card that says Spaces is part of the Momentum ecosystem and signs in with the one Momentum ID. */
@Composable
internal fun EcosystemCard() {
    val tokens = Momentum.tokens
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(tokens.surface, MomentumShapes.lg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Both strings come from EcosystemCopy constants, so the wording is changed there and not
        // here.
        Text(tr(EcosystemCopy.LABEL), color = tokens.text, style = MaterialTheme.typography.titleSmall)
        Text(tr(EcosystemCopy.ACCOUNT_RELATIONSHIP), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}
