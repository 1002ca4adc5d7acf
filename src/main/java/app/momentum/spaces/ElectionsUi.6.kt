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

/**
 * The RowScope receiver limits this to Row content.
 */
@Composable private fun RowScope.VoteLabel(tokens:MomentumTokens) { Text(tr("Vote"), color=tokens.selected) }
@Composable private fun VoteCancelButton(confirm: MutableState<Boolean>, tokens:MomentumTokens) {
    TextButton({ confirm.value = false }) { Text(tr("Cancel"), color=tokens.text) }
}

/**
 * Only clears the flag, like both Cancel buttons, so the election stays open.
 */
private fun dismissPublish(confirm: MutableState<Boolean>) { confirm.value = false }

@Composable private fun PublishButton(model: ElectionsViewModel, election: Election, confirm: MutableState<Boolean>, tokens:MomentumTokens) {
    TextButton({
        // Clearing the flag before close runs hides the dialog first, and it stays hidden even if
        // close throws.
        confirm.value = false
        model.close(election)
    }) { Text(tr("Close and publish"), color=tokens.selected) }
}

@Composable private fun PublishCancelButton(confirm: MutableState<Boolean>, tokens:MomentumTokens) {
    TextButton({ confirm.value = false }) { Text(tr("Cancel"), color=tokens.text) }
}

@Composable
private fun CandidateLine(name: String, statement: String) {
    val t = Momentum.tokens
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(name, fontWeight = FontWeight.SemiBold, color = t.text)
        // The statement is wrapped in curly quotes and not passed through tr; an empty statement
        // still shows the two quote marks.
        Text("“$statement”", style = MaterialTheme.typography.bodySmall, color = t.muted)
    }
}
