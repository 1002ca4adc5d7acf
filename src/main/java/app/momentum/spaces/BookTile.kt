package app.momentum.spaces

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.BookShelf
import app.momentum.account.BookSummary
import app.momentum.design.Momentum

/** One book on the shelf: its cover (or a plain card in its shelf's colour), title and author. Tapping opens it. */
@Composable
internal fun BookTile(vm: BooksViewModel, book: BookSummary) {
    val t = Momentum.tokens
    val cover = vm.covers[book.id]
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { vm.open(book.id) }.padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Covers are drawn at 2:3, the shape BookCovers writes them in.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))) {
            if (cover != null) {
                Image(cover, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                val shelf = book.category.ifBlank { BookShelf.category(book.title, book.subject, book.author) }
                Box(Modifier.fillMaxSize().background(Color(BookShelf.colour(shelf))).padding(8.dp)) {
                    Text(book.title, color = Color.White, style = MaterialTheme.typography.labelLarge,
                        maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Text(book.title, color = t.text, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (book.author.isNotBlank()) {
            Text(book.author, color = t.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
