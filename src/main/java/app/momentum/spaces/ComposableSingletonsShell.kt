/*
 * Composable content blocks are kept as top-level lambda values, so callers can pass one shared
 * instance as slot content instead of creating a new lambda on each composition. Each block runs
 * its text through tr before showing it, and the receiver types (RowScope, LazyItemScope) limit
 * each block to the matching row or lazy-list slot.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * Only the height is set, so this spacer adds a 1 dp vertical gap and takes no width.
 */
val `spacerLambda`: @Composable () -> (Unit) = {
    Spacer(Modifier.height(1.dp))
}

val `peopleToFollowIconLambda`: @Composable () -> (Unit) = {
    RoleIcon("add-person", tr("People to follow"), tint = Momentum.tokens.text)
}

val `ecosystemCardFirstItemLambda`: @Composable LazyItemScope.() -> (Unit) = {
    EcosystemCard()
}

val `ecosystemCardSecondItemLambda`: @Composable LazyItemScope.() -> (Unit) = {
    EcosystemCard()
}

val `cancelButtonLambda`: @Composable RowScope.() -> (Unit) = {
    Text(tr("Cancel"))
}

/**
 * The {0} placeholder in the translated title is filled with Edition.appName.
 */
val `signOutTitleLambda`: @Composable () -> (Unit) = {
    Text(tr("Sign out of {0}?", Edition.appName))
}

val `signOutBodyLambda`: @Composable () -> (Unit) = {
    Text(tr("You can sign back in any time with your Momentum ID."))
}
