package app.momentum.spaces

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.momentum.design.IslandItem
import app.momentum.design.Momentum

/** Maps each "My uni" section to a tab item, picking its icon by section key. */
fun myUniTabItems(sections: List<MyUniSection>): List<IslandItem> =
    sections.map { section ->
        val icon = when (section.key) {
            "p:attendance" -> "person-check"
            "p:setup" -> "settings"
            "p:today" -> "home"
            "p:work" -> "edit-profile"
            "p:notices" -> "bell-ring"
            "#spaces-switch-role" -> "tune"
            "s:learn" -> "present-tab-canvas"
            "p:articles" -> "compose"
            "p:people" -> "profile"
            "p:schedule" -> "clock"
            "s:groups" -> "messages"
            "p:library" -> "save"
            else -> "more"
        }
        // The section key also serves as the item's identifier; any key missing from the table
        // gets the "more" icon instead of failing.
        IslandItem(section.key, section.label, icon)
    }

@Composable
fun TabletSocialHome(
    kind: String,
    social: SocialViewModel,
    openActivity: () -> Unit,
) {
    val tokens = Momentum.tokens
    // fillMaxSize makes maxWidth the full width the parent allows, so TabletSocialBody can pick
    // its layout from the actual space rather than the screen size.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        TabletSocialBody(maxWidth, kind, social, tokens, openActivity)
    }
}
