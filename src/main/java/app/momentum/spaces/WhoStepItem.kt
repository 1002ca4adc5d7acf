/*
 * Renders one row of a person picker inside a lazy list. The row shows an avatar, the person's
 * name and an optional @username for the person at the given index. Tapping the row passes that
 * person's id to upi.chooseProfile. The click label reads "Request from" when flow.mode is
 * "request" and "Pay" otherwise. invoke runs once per item, and the index must fall within items.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class WhoStepItem(
    private val items: List<app.momentum.account.Person>,
    private val flow: UpiFlow,
    private val upi: UpiViewModel,
    private val social: SocialViewModel,
    private val tokens: app.momentum.design.MomentumTokens,
) {
  @Composable
  operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
    val person = items[index]
    androidx.compose.foundation.layout.Row(
        modifier =
            androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                .clickable(
                    onClickLabel = "${if (flow.mode == "request") "Request from" else "Pay"} ${person.name}",
                    role = null,
                    onClick =
                        androidx.compose.runtime.remember(upi, person) {
                          { upi.chooseProfile(person.id) }
                        },
                )
                .heightIn(min = 60.dp)
                .padding(8.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
      // A 44dp avatar plus 8dp of padding above and below exactly fills the 60dp minimum row
      // height.
      ProfileAvatar(person.name, person.photoPath, social, 44.dp)
      androidx.compose.foundation.layout.Column(
          modifier =
              androidx.compose.ui.Modifier.weight(1f).padding(start = 12.dp),
          verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
          horizontalAlignment = androidx.compose.ui.Alignment.Start,
      ) {
        androidx.compose.material3.Text(
            text = person.name,
            color = tokens.text,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        )
        // When username is null, the handle line is left out entirely rather than shown blank.
        person.username?.let {
          androidx.compose.material3.Text(
              text = "@$it",
              color = tokens.muted,
              style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
          )
        }
      }
    }
  }
}
