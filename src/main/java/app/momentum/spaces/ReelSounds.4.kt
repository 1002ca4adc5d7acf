/*
 * Renders a modal sheet for one sound post, reading and writing the shared `openSound` field on
 * `SocialViewModel` to decide what it shows and to close it. The two buttons hand the sound to the
 * view model's use and save actions, while saved state comes only from the `savedIds` set the
 * caller passes in. Each listed reel closes the sheet and then opens that post through the
 * optional `ShareCards` callbacks.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Bottom sheet for the sound that is currently open: lets the user reuse or save
// the sound and jump to reels that already use it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoundSheet(
    model: SocialViewModel,
    tokens: MomentumTokens,
    cards: ShareCards?,
    savedIds: Set<String>,
    uses: List<Post>,
) {
    // Captured once from `model.openSound` on first composition with no key, so later changes to
    // `openSound` do not replace it while the sheet stays composed.
    var selected by remember { mutableStateOf(model.openSound) }
    // Dismissing only clears `openSound`; the sheet itself has no visible flag of its own.
    ModalBottomSheet(onDismissRequest = { model.openSound = null }) {
        Column {
            Text(
                text = selected?.title.orEmpty(),
                color = tokens.text,
                modifier = Modifier.semantics { heading() },
            )
            Row {
                Button(onClick = {
                    val post = selected
                    if (post != null) model.useSound(post)
                }) {
                    // While `soundBusy` is true, an 18 dp spinner replaces the label inside the
                    // same button.
                    if (model.soundBusy) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = tokens.onAction,
                        strokeWidth = 2.dp,
                    ) else Text(text = tr("Use this sound"), fontWeight = FontWeight.SemiBold)
                }

                // A null `selected` gives a null id, which is never in the set, so it shows as
                // unsaved.
                val saved = selected?.id in savedIds

                OutlinedButton(onClick = {
                    val post = selected
                    if (post != null) model.toggleSavedSound(post)
                }) {
                    Text(text = tr(if (saved) "♥ Saved" else "♡ Save"), color = tokens.text)
                }
            }
            LazyColumn {
                items(uses) { post ->
                    Text(
                        text = post.title,
                        color = tokens.text,
                        modifier = Modifier.clickable {
                            // The sheet is cleared even when `cards` is null and no post opens.
                            model.openSound = null
                            cards?.openPost?.invoke(post)
                        },
                    )
                }
            }
        }
    }
}
