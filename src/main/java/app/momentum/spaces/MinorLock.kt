/*
 * Shows a scrollable page with an icon, a heading, explanatory text and four actions, telling a
 * user under 18 to ask their college to add them to My Uni. Join, Inbox and Settings are passed
 * straight to caller callbacks. The ID card action is handled here through a remembered flag that
 * swaps the whole page for the card until it is dismissed.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.momentum.account.Account
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.R
import app.momentum.design.tr

/**
 * The account and profiles arguments are used only to build the ID card. The three callbacks run
 * unchanged on their button taps.
 */
@Composable
fun MinorNoCollegeScreen(
    account: Account,
    profiles: ProfileViewModel,
    onJoin: () -> Unit,
    onInbox: () -> Unit,
    onSettings: () -> Unit,
) {
    // Colours come from these app tokens, while text styles come from MaterialTheme.typography.
    val tokens = Momentum.tokens
    // The ID card replaces this screen until it is closed.
    var showIdCard by remember { mutableStateOf(false) }
    // The flag is held with remember and not saved state, so it goes back to false whenever this
    // composable leaves composition.
    if (showIdCard) {
        IdCardScreen(profiles, account, dismiss = { showIdCard = false })
        // Returning here keeps the Column out of composition, so only the card is drawn; dismiss
        // clears the flag and brings the Column back.
        return
    }

    // Modifier order matters here. The background comes before the insets padding, so it also
    // fills behind the system bars. The insets padding comes before the scroll, so the bars are
    // not part of the scrolled area. The 24dp padding comes last, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description marks the icon as decorative, so screen readers skip it and
        // the heading below names the page.
        Image(
            painter = painterResource(R.drawable.profile_role_my_uni_inactive),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        // The heading semantics let screen-reader users jump straight to this title.
        Text(
            tr("My Uni"),
            style = MaterialTheme.typography.headlineSmall,
            color = tokens.text,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            tr("Ask your college to add you to My Uni"),
            style = MaterialTheme.typography.titleMedium,
            color = tokens.text,
            textAlign = TextAlign.Center,
        )
        // The three pieces are joined into one string first, so tr receives the whole paragraph as
        // a single argument.
        Text(
            tr(
                "Until you turn 18, Momentum is My Uni: your classes, your " +
                    "college's groups and chats with people from your college. " +
                    "Everything else opens on your 18th birthday.",
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = tokens.muted,
            textAlign = TextAlign.Center,
        )
        // The minimum height of 48dp keeps a usable touch target but still lets the button grow
        // for larger text; the other buttons use the same rule.
        Button(
            onClick = onJoin,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tokens.action,
                contentColor = tokens.onAction,
            ),
        ) { Text(tr("Join my uni")) }
        // Setting the flag makes the next recomposition take the early return above.
        OutlinedButton(
            onClick = { showIdCard = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) { Text(tr("My Momentum ID"), color = tokens.text) }
        OutlinedButton(
            onClick = onInbox,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) { Text(tr("Inbox"), color = tokens.text) }
        // A TextButton without fillMaxWidth gives Settings less emphasis than the three full-width
        // actions.
        TextButton(
            onClick = onSettings,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(tr("Settings"), color = tokens.selected) }
    }
}
