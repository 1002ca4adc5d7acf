package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

@Composable
internal fun BoxWithConstraintsScope.TabletSocialHomeContent(
    section: String,
    model: SocialViewModel,
    tokens: MomentumTokens,
    onActivityClick: () -> Unit,
) {
    // The rail is shown only at 820dp or wider. At exactly 820dp the feed gets 820 - 320 = 500dp.
    // Below that threshold the feed takes the full width.
    val showRail = maxWidth >= 820.dp
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives this box all the width not taken by the fixed 320dp rail, or the full
        // row when the rail is hidden.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The feed is capped at 620dp. The outer TopCenter box centres it in whatever width
            // the rail leaves.
            Box(
                modifier = Modifier
                    .widthIn(max = 620.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                SocialPage(section, model)
            }
        }
        if (showRail) {
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 4.dp, end = 20.dp, top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The load starts only while the rail is composed, so narrow layouts never call
                // loadSocialHome. Keyed on Unit, it runs once each time the rail enters
                // composition, and again if the width drops below 820dp and comes back.
                LaunchedEffect(Unit) { model.loadSocialHome() }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(tokens.surface)
                        .padding(vertical = 12.dp),
                ) {
                    // People-to-follow carousel with its "See all" entry directly
                    // below, on one shared surface.
                    SuggestionsCarousel(
                        model,
                        Modifier.fillMaxWidth(),
                        laneTitle = tr("People to follow"),
                    )
                    // The 12dp outer padding insets the pill from the card edge. Clipping before
                    // clickable keeps the ripple inside the fully rounded (50 percent) shape. The
                    // 48dp minimum height keeps the touch target usable.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(50))
                            .clickable(
                                role = Role.Button,
                                onClick = { onSuggestionsPillClick(model) },
                            )
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            tr("See all"),
                            color = tokens.selected,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Clip comes before background and clickable, so both the fill and the ripple
                // follow the 24dp corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(tokens.surface)
                        .clickable(role = Role.Button, onClick = onActivityClick)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoleIcon("activity", null, tint = tokens.text)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            tr("Your activity"),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        val activityNew = model.activityNew
                        Text(
                            if (activityNew > 0) {
                                tr("{0} new", activityNew.toString())
                            } else {
                                tr("Likes, replies and tags")
                            },
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
