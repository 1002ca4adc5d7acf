/*
 * Renders the body of a reel sound sheet from three pieces of state held by the caller: the source
 * reel, an unavailable flag, and the list of reels using the sound. A null list is treated as
 * still loading. Each recomposition reads these values and derives the subtitle, reel count,
 * button states, hint text and ordered reel list from them. The filled button passes the source
 * reel to attachReelSound. The outlined button builds an AttachedMusic from it, requests it as
 * story music and then goes to the camera. Tapping a listed row opens that reel through
 * watchSharedReel.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.design.tr

/**
 * Body of the reel sound sheet: the cover, title, reel count, the two action
 * buttons, a hint on whether the sound can be used, and the list of reels
 * using this sound with the source reel first.
 */
@Composable
private fun ColumnScope.soundSheetContent(
    tokens: app.momentum.design.MomentumTokens,
    source: androidx.compose.runtime.MutableState<Post?>,
    unavailable: androidx.compose.runtime.MutableState<Boolean>,
    using: androidx.compose.runtime.MutableState<List<Post>?>,
    soundId: String,
    social: SocialViewModel,
    storyMode: Boolean,
    cards: ShareCards,
) {
    // Full-width scrolling body with side and bottom padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Reading the state here subscribes this composable to changes in the source reel. The
        // local val also lets Kotlin smart-cast it to non-null in checks such as the one for
        // canUse, which a MutableState property would not allow.
        val source = source.value
        // Header.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The clip comes before the background so that the tint is drawn inside the rounded
            // 14dp corners rather than as a square.
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.selected.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "♪",
                    color = tokens.selected,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // A weight of 1f lets the title column take the width left over after the 64dp cover
            // and the start padding.
            Column(
                Modifier
                    .padding(start = 14.dp)
                    .weight(1f),
            ) {
                // Marking the title as a heading lets accessibility services jump to it.
                Text(
                    tr("Original audio"),
                    modifier = Modifier.semantics { heading() },
                    color = tokens.text,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )

                // The source reel's name, or a hint while it loads or when it's gone.
                val sub = source?.name ?: if (unavailable.value) tr("Sound unavailable") else "…"
                // The ellipsis appears only while the source is null and the unavailable flag is
                // still false.
                Text(sub, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
                // "20+ reels" once the list is full; otherwise the count, and nothing while loading.
                using.value?.let { reels ->
                    val others = reels.count { it.id != soundId }
                    // The source reel is added on top of the others once it has loaded. For
                    // example, three listed reels with one whose id equals soundId, plus a loaded
                    // source, give 2 + 1 = 3.
                    val total = if (source != null) others + 1 else others
                    val label = when {
                        // The list size is checked before the computed total, so a list of 20 or
                        // more reels shows "20+ reels" whatever the total is.
                        reels.size >= 20 -> tr("20+ reels")
                        total == 1 -> tr("1 reel")
                        else -> tr("{0} reels", total)
                    }
                    Text(label, color = tokens.muted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        // Actions.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Usable only when the source reel is public and has a video.
            val canUse = source != null && source.visibility == "public" && source.media.any { it.isVideo }
            // Enabled only for a usable source and while social.soundBusy is false, so it cannot
            // be pressed again during an attach.
            Button(
                onClick = { source?.let { social.attachReelSound(it) } },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                enabled = canUse && !social.soundBusy,
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action,
                    contentColor = tokens.onAction,
                ),
            ) {
                // Content is delegated and reads social and tokens, so the button label can follow
                // the busy state.
                useSoundButtonContent(social, tokens)
            }
            // Unlike the first button, this one is enabled as soon as any source reel has loaded,
            // whether or not it is public or has a video.
            OutlinedButton(
                onClick = {
                    source?.let { picked ->
                        go {
                            // The reel is nullable. When it is absent, the three source fields of
                            // AttachedMusic are passed as null.
                            val reel = picked.reel
                            val music = AttachedMusic(
                                postId = picked.id,
                                name = picked.name,
                                user = picked.user.displayName,
                                cover = picked.cover,
                                audio = picked.audio,
                                replace = picked.replace,
                                sourceUrl = reel?.sourceUrl,
                                sourceTitle = reel?.sourceTitle,
                                sourceAuthor = reel?.sourceAuthor,
                            )
                            // The music request is made before navigating to "camera".
                            social.requestStoryMusic(music)
                            social.goTo("camera")
                        }
                    }
                },
                modifier = Modifier.heightIn(min = 52.dp),
                enabled = source != null,
                shape = RoundedCornerShape(28.dp),
            ) {
                // The label depends on storyMode.
                outlinedSoundButtonContent(storyMode, tokens)
            }
        }

        // Why the sound can or can't be used.
        when {
            // Branches are checked in order. While the source is still loading and not marked
            // unavailable, and for a public source without a video, the default hint shows even
            // though the filled button is disabled.
            unavailable.value && source == null -> Text(
                tr("The original reel was removed or you can't see it, so this sound can't be used."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            source != null && source.visibility != "public" -> Text(
                tr("Only sounds from public reels can be used."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )

            else -> Text(
                tr("Your video's own sound is replaced by this one."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )

        }
        // Section label for the reel list below.
        Text(
            tr("Reels with this sound"),
            color = tokens.cyan,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
        // A second name for the loaded source, used by the list-building steps that follow.
        val sourceItem = source
        // The source reel first, then the others.
        val others = using.value ?: emptyList()
        // The filter keeps the source from appearing twice. With source "a" and a list of [b, a,
        // c], the result is [a, b, c]. When the source is null, nothing is prepended and each
        // reel's id is compared against null.
        val listed = sourceItem?.let(::listOf).orEmpty() + others.filter { it.id != sourceItem?.id }
        when {
            using.value == null ->
                CircularProgressIndicator(
                    Modifier.size(24.dp),
                    color = tokens.selected,
                )

            // Reached only after the list has loaded. Until then the spinner wins, even if the
            // source is already known.
            listed.isEmpty() ->
                Text(
                    tr("No reels to show."),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )

            else -> listed.forEach { reel ->
                val isSource = reel.id == sourceItem?.id
                // isSource lets ReelRow mark the source reel. Tapping any row opens that reel with
                // the same share cards.
                ReelRow(reel, social, isSource) { social.watchSharedReel(reel.id, cards) }
            }
        }
    }
}
