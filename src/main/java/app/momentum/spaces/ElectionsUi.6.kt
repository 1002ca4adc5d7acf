/*
 * Renders one candidate as a top-aligned, start-aligned column, with the name in semibold text
 * over the statement in smaller muted type, coloured from the current Momentum tokens.
 */
package app.momentum.spaces
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import app.momentum.account.Election
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
private fun CandidateLine(name: String, statement: String) {
    val t = Momentum.tokens
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(name, fontWeight = FontWeight.SemiBold, color = t.text)
        // The statement is wrapped in typographic quotes here, so an empty statement still shows a
        // bare pair of quote marks.
        Text("“$statement”", style = MaterialTheme.typography.bodySmall, color = t.muted)
    }
}
