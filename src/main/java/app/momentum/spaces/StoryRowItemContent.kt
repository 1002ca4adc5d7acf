/*
 * Renders one cell of a horizontal story row: a ringed avatar above the person's name. The cell
 * takes its person from the shared items list by index and works out its state from the view
 * model's seen flags. Tapping the cell writes the person's position in people into the shared
 * openDelegate state. The cell has three looks: a green ring for unseen close-friends stories, the
 * ring brush for other unseen stories, and a thin muted border once everything is seen.
 */
package app.momentum.spaces

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

internal class StoryRowItemContent(
  private val items: List<Any?>,
  private val people: List<StoryPerson>,
  private val vm: SocialViewModel,
  private val openDelegate: MutableState<Int?>,
  private val green: SolidColor,
  private val ring: Brush,
  private val tokens: MomentumTokens
) {
  // One cell of the story row: the ringed avatar with the person's name below it.
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int
  ) {
    // Every entry reached by index must be a StoryPerson; any other entry, including null, makes
    // this cast throw.
    val person = items[index] as StoryPerson
    val hasUnseen = person.items.any { !vm.storySeen(it.id) }
    // An unseen close-friends story also makes hasUnseen true, so this flag implies the other one.
    val hasUnseenClose = person.items.any { it.closeFriends && !vm.storySeen(it.id) }
    Column(
      modifier = Modifier
          .width(72.dp)
          .clickable(onClickLabel = "Watch ${person.name}'s story") {
            // The index is looked up in people rather than taken from index, so items and people
            // may be ordered differently; indexOf gives -1 if the person is absent.
            openDelegate.value = people.indexOf(person)
          }
          .semantics(mergeDescendants = true) {
            // The close-friends case is tested first because it is the narrower of the two unseen
            // states.
            stateDescription = if (hasUnseenClose) tr("New · Close friends") else if (hasUnseen) "New" else "Seen"
          },
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // With 5dp of padding on each side, the 64dp box leaves 64 − 10 = 54dp, the size given to
      // the avatar below.
      Box(
        Modifier
            .size(64.dp)
            .then(
          if (hasUnseen) Modifier.border(
              2.5.dp,
              if (hasUnseenClose) green else ring,
              CircleShape
          ) else Modifier.border(1.5.dp, tokens.border.copy(alpha = 0.5f), CircleShape)
        )
            .padding(5.dp)
      ) {
        ProfileAvatar(
          person.name,
          LocalKnownPhoto.current(person.authorId),
          vm,
          54.dp
        )
      }
      // The name dims to the muted token once every story is seen.
      Text(
        text = person.name,
        modifier =
        Modifier
            .padding(top = 6.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = if (hasUnseen) tokens.text else tokens.muted,
        style = MaterialTheme.typography.labelMedium
      )
    }
  }
}
