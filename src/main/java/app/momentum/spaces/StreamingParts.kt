package app.momentum.spaces

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Resume
import app.momentum.account.StreamTitle
import app.momentum.design.Momentum

/** A title's poster filling [modifier]; it is fetched once through [vm], with a raised surface until it arrives. */
@Composable
fun Poster(vm: StreamingViewModel, id: String, modifier: Modifier, description: String?) {
    LaunchedEffect(id) { vm.poster(id) }
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Momentum.tokens.raised)) {
        vm.posters[id]?.let { Image(it, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** One catalogue title: poster and name; tapping opens its page. */
@Composable
fun TitleTile(vm: StreamingViewModel, title: StreamTitle) {
    Column(Modifier.width(140.dp).clickable(onClickLabel = "Open ${title.title}") { vm.openTitle = title.id }) {
        Poster(vm, title.id, Modifier.fillMaxWidth().aspectRatio(2f / 3f), title.title)
        Text(
            title.title, color = Momentum.tokens.text, style = MaterialTheme.typography.labelLarge,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** Continue watching: plays the item from its saved position. */
class ResumeClick(private val vm: StreamingViewModel, private val resume: Resume) : () -> Unit {
    override fun invoke() { vm.play(resume.id, resume.position) }
}

/** How far into the item the saved position is, from 0 to 1; 0 when the length is unknown. */
class ResumeProgress(private val resume: Resume) : () -> Float {
    override fun invoke(): Float =
        if (resume.duration <= 0) 0f else (resume.position.toFloat() / resume.duration).coerceIn(0f, 1f)
}
