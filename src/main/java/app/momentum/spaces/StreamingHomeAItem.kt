/*
 * Draws one Resume list entry by index: finds its title and matching episode, then shows a
 * clickable 200dp column of poster, progress bar and one-line caption.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Resume
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

class StreamingHomeAItem(
    private val items: List<Any?>,
    private val vm: StreamingViewModel,
    private val tokens: MomentumTokens,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at an index given here must be a Resume; any other type throws
        // ClassCastException.
        val resume = items[index] as Resume
        // When no title is found for the resume id, nothing is emitted for this index.
        val title = vm.title(resume.id) ?: return
        // Null when no episode of the title shares the resume id; the caption then drops the
        // episode suffix.
        val episode = title.episodes.firstOrNull { it.id == resume.id }
        // Keyed on vm and resume so the click handler is rebuilt only when either changes.
        val onClick = remember(vm, resume) { ResumeClick(vm, resume) }
        Column(
            modifier = Modifier
                .width(200.dp)
                .clickable(onClick = onClick),
        ) {
            Poster(vm, resume.id, Modifier.fillMaxWidth().aspectRatio(16f / 9f), title.title)
            // Progress is recomputed only when the resume value changes.
            val progress = remember(resume) { ResumeProgress(resume) }
            LinearProgressIndicator(
                progress = progress,
                color = tokens.selected,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
            Text(
                text = title.title + if (episode != null) " · ${tr("E{0}", episode.n)}" else "",
                style = MaterialTheme.typography.labelLarge,
                color = tokens.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
