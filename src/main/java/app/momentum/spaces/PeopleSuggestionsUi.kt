/*
 * Compose screens for follow suggestions and the close-friends list, all driven by SocialViewModel
 * state. Each screen reads nullable lists from the view model, where null means not yet loaded,
 * along with an optional error string, and sends every user action back through view-model calls.
 * Closing a full page clears the matching open flag on the model, through either the system back
 * gesture or the BackBar arrow. PersonLine and FollowButton are the shared row and button used by
 * both lists.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * The suggestions carousel; each chip opens that person's profile. [row] picks which
 * slice of the loaded suggestions [SuggestionSlots] returns. Nothing is shown when it is empty.
 */
@Composable
fun SuggestionsCarousel(
  vm: SocialViewModel,
  modifier: Modifier = Modifier,
  title: String = "Discover people",
  row: Int = 0,
) {
  // Keyed on Unit, this runs once each time the carousel enters composition. It sits before the
  // early return below, so the load still starts while the list is empty and the carousel is
  // hidden.
  LaunchedEffect(Unit) { vm.loadSuggestions() }
  // Null, meaning not loaded yet, is treated like an empty list, so the carousel shows no spinner
  // and simply appears once data arrives.
  val all = vm.suggestions ?: emptyList()
  val suggestions = SuggestionSlots.row(all, row)
  if (suggestions.isEmpty()) return
  // The profile opener comes from a composition local rather than a parameter, unlike
  // PeopleSuggestionsScreen, which takes it as an argument.
  val openProfile = LocalOpenProfile.current
  DiscoverPeopleRow(
    items = suggestions,
    onOpen = { openProfile(it.id) },
    onFollow = { vm.followSuggested(it) },
    onDismiss = { vm.dismissSuggestion(it) },
    title = title,
    onSeeAll = { vm.openSuggestions() },
    modifier = modifier,
  ) { p -> ProfileAvatar(p.name, p.photoPath, vm, 72.dp) }
}

/**
 * The full People-you-may-know page.
 */
@Composable
fun PeopleSuggestionsScreen(
  vm: SocialViewModel,
  openProfile: (String) -> Unit,
) {
  val tokens = Momentum.tokens
  // System back and the bar's arrow both clear suggestionsOpen, so they close the page the same
  // way.
  BackHandler { vm.suggestionsOpen = false }
  Box(Modifier.fillMaxSize()) {
    Column(
      Modifier
        .fillMaxSize()
        .background(tokens.bg)
        .windowInsetsPadding(WindowInsets.statusBars),
    ) {
      // 56dp top bar; the hint sits below it.
      BackBar(tr("Suggested for you")) { vm.suggestionsOpen = false }
      // This screen starts no load of its own; it renders whatever vm.suggestions holds, and
      // within it only the retry button calls loadSuggestions.
      val suggestions = vm.suggestions
      LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
          start = Geometry.gutter,
          end = Geometry.gutter,
          bottom = 32.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        item {
          Text(
            tr("People you may know: people your follows follow, people from your university or company, and active public profiles. They aren't told when you remove them."),
            modifier = Modifier.padding(bottom = 4.dp),
            color = tokens.muted,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
        // The error row is added independently of the when below, so it can appear above a spinner
        // or above a list of stale results.
        val error = vm.suggestionsError
        if (error != null) {
          item {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text(
                tr(error),
                color = tokens.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
              )
              // The retry passes true, whereas the carousel calls loadSuggestions with no
              // argument.
              TextButton(
                onClick = { vm.loadSuggestions(true) },
                modifier = Modifier.heightIn(min = 48.dp),
              ) {
                Text(tr("Try again"), color = tokens.selected)
              }
            }
          }
        }
        when {
          // A null list shows the spinner even when an error is also set, so a failed first load
          // shows both the error row and the spinner.
          suggestions == null ->
            item {
              Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tokens.selected)
              }
            }
          // The empty-state text is suppressed while an error exists, so a failed load is not
          // presented as having no suggestions.
          suggestions.isEmpty() && vm.suggestionsError == null ->
            item {
              Text(
                tr("No suggestions right now. Search for people by name in Explore."),
                color = tokens.text,
                style = MaterialTheme.typography.bodyLarge,
              )
            }
        }
        // Ids are used as lazy keys, so they must be unique within the list; Compose rejects
        // duplicate keys. A null list falls back to empty, so nothing renders after the spinner.
        items(suggestions ?: emptyList(), key = { it.id }) { person ->
          PersonLine(person, vm, second = SuggestionReason.text(person.reason), onOpen = { openProfile(person.id) }) {
            TextButton(
              onClick = { vm.dismissSuggestion(person) },
              modifier = Modifier.heightIn(min = 48.dp),
            ) {
              Text(tr("Remove"), color = tokens.muted)
            }
            // The button's label follows the person's following and requested flags, and the click
            // always goes to followSuggested.
            FollowButton(person) { vm.followSuggested(person) }
          }
        }
      }
    }
    // The notice is drawn after the Column inside the Box, so it overlays the list at the bottom
    // centre.
    SocialNotice(vm, Modifier.align(Alignment.BottomCenter))
  }
}

/**
 * Close-friends editor: the current list with Remove buttons, then a search field whose results
 * can be added. Both lists come from the view model and change only through setCloseFriend.
 */
@Composable
fun CloseFriendsScreen(vm: SocialViewModel) {
  val tokens = Momentum.tokens
  BackHandler { vm.closeFriendsOpen = false }
  // rememberSaveable keeps the typed query across configuration changes such as rotation.
  var query by rememberSaveable { mutableStateOf("") }
  LaunchedEffect(Unit) { vm.loadCloseFriends() }
  // The effect restarts on every change to the raw query, cancelling the previous run. Because the
  // key is untrimmed, typing "ana " after "ana" searches for "ana" again.
  LaunchedEffect(query) { vm.searchCloseFriendCandidates(query.trim()) }

  val friends = vm.closeFriends
  // While the list is still loading this set is empty, so no candidates are filtered out until
  // friends arrive.
  val selected = (friends ?: emptyList()).map { it.id }.toSet()
  Box(Modifier.fillMaxSize()) {
    Column(
      Modifier
        .fillMaxSize()
        .background(tokens.bg)
        .windowInsetsPadding(WindowInsets.statusBars),
    ) {
      BackBar(tr("Close friends")) { vm.closeFriendsOpen = false }
      LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
          start = Geometry.gutter,
          end = Geometry.gutter,
          bottom = 32.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        item {
          Text(
            tr("Only people on this list see the stories you share to Close friends. Their ring is green. Nobody is told when you add or remove them."),
            color = tokens.muted,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
        val error = vm.closeFriendsError
        if (error != null) {
          item {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text(
                tr(error),
                color = tokens.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
              )
              TextButton(
                onClick = { vm.loadCloseFriends() },
                modifier = Modifier.heightIn(min = 48.dp),
              ) {
                Text(tr("Try again"), color = tokens.selected)
              }
            }
          }
        }
        // Fixed keys plus the "cf:" and "add:" prefixes keep keys distinct across the two person
        // groups, even for the same id.
        item(key = "yours") {
          // The count fills the {0} slot, so three friends gives "Your list · 3".
          SectionLabel(if (friends == null) tr("Your list") else tr("Your list · {0}", friends.size))
        }
        // Unlike the suggestions page, the spinner is hidden once an error exists, leaving only
        // the error row and retry button.
        if (friends == null && vm.closeFriendsError == null) {
          item { CircularProgressIndicator(Modifier.size(24.dp), color = tokens.selected, strokeWidth = 2.dp) }
        } else if (friends != null && friends.isEmpty()) {
          item {
            Text(tr("No one yet. Add people below."), color = tokens.text, style = MaterialTheme.typography.bodyLarge)
          }
        }
        items(friends ?: emptyList(), key = { "cf:${it.id}" }) { person ->
          PersonLine(person, vm, second = null, actions = {
            TextButton(
              onClick = { vm.setCloseFriend(person, false) },
              modifier = Modifier.heightIn(min = 48.dp),
            ) {
              Text(tr("Remove"), color = tokens.muted)
            }
          })
        }
        item(key = "add") {
          Column(
            Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            SectionLabel(tr("Add people"))
            OutlinedTextField(
              value = query,
              onValueChange = { query = it.take(100) },
              singleLine = true,
              placeholder = { Text(tr("Search people")) },
              leadingIcon = { RoleIcon("search", contentDescription = null, tint = tokens.muted, size = 20.dp) },
              shape = RoundedCornerShape(24.dp),
              colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = tokens.selected,
                unfocusedBorderColor = tokens.border.copy(alpha = 0.5f),
              ),
              keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
              modifier = Modifier.fillMaxWidth(),
            )
          }
        }
        // Candidates already on the list are not offered again.
        val candidates = vm.closeFriendCandidates.orEmpty().filter { it.id !in selected }
        when {
          // The spinner replaces results only when there is nothing to show, so earlier candidates
          // stay visible while a new search runs.
          vm.closeFriendSearching && candidates.isEmpty() ->
            item { CircularProgressIndicator(Modifier.size(24.dp), color = tokens.selected, strokeWidth = 2.dp) }
          // The message depends on the unfiltered result. If every result is already a close
          // friend, candidates is empty but the raw list is not, so neither message nor rows
          // appear. A blank query shows the prompt instead of "No one matches".
          candidates.isEmpty() && vm.closeFriendCandidates.isNullOrEmpty() -> item {
            Text(
              if (query.isBlank()) tr("Search for someone to add.") else tr("No one matches “{0}”.", query),
              color = tokens.muted,
              style = MaterialTheme.typography.bodyMedium,
            )
          }
        }
        // The add button reuses FollowButton, so its label reflects the person's follow state,
        // while a click adds them as a close friend.
        items(candidates, key = { "add:${it.id}" }) { person ->
          PersonLine(person, vm, second = null, actions = { FollowButton(person) { vm.setCloseFriend(person, true) } })
        }
      }
    }
    SocialNotice(vm, Modifier.align(Alignment.BottomCenter))
  }
}

/**
 * Top bar with a minimum height of 56dp, a 48dp back target and a single-line title marked as a
 * heading for accessibility services.
 */
@Composable
private fun BackBar(title: String, onBack: () -> Unit) {
  val tokens = Momentum.tokens
  Row(
    Modifier
      .fillMaxWidth()
      .heightIn(min = 56.dp)
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
      RoleIcon("back", contentDescription = tr("Back"), tint = tokens.text)
    }
    Text(
      title,
      color = tokens.text,
      style = MaterialTheme.typography.titleLarge,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      modifier = Modifier.semantics { heading() },
    )
  }
}

/**
 * Muted group title, marked as a heading so screen readers can jump between sections.
 */
@Composable
private fun SectionLabel(text: String) {
  val tokens = Momentum.tokens
  Text(text, color = tokens.muted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 4.dp).semantics { heading() })
}

/**
 * One full-width result row used by both lists: avatar, name with [second] up to
 * two lines beneath, then [actions]. The whole row opens the profile when [onOpen] is set.
 */
@Composable
internal fun PersonLine(
  person: Person,
  model: SocialViewModel,
  second: String?,
  onOpen: (() -> Unit)? = null,
  actions: @Composable () -> Unit,
) {
  val tokens = Momentum.tokens
  // The click is applied after the background and before the padding, so the whole rounded row,
  // padding included, is tappable. Without onOpen the row does not respond to taps.
  val opening = if (onOpen != null) Modifier.clickable(onClickLabel = tr("Open profile"), onClick = onOpen) else Modifier
  Row(
    Modifier
      .fillMaxWidth()
      .background(tokens.surface, MaterialTheme.shapes.medium)
      .then(opening)
      .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Avatars here are 44dp, compared with 72dp in the carousel chips.
    ProfileAvatar(person.name, person.photoPath, model, 44.dp)
    // weight(1f) gives the text all the space the avatar and actions leave free, so long names
    // ellipsize instead of pushing the buttons off the row.
    Column(Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
      Text(
        person.name,
        color = tokens.text,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      if (second != null) {
        Text(
          second,
          color = tokens.muted,
          style = MaterialTheme.typography.bodySmall,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // Actions are emitted inside the Row, so several buttons, such as Remove and Follow, line up
    // at the right edge.
    actions()
  }
}

/**
 * Outlined when the person is already followed or requested, filled otherwise. The same onClick
 * runs in both cases, so the caller decides whether a click follows, unfollows or does something
 * else.
 */
@Composable
fun FollowButton(p: Person, onClick: () -> Unit) {
  val tokens = Momentum.tokens
  if (p.following || p.requested) {
    OutlinedButton(
      onClick = onClick,
      modifier = Modifier.heightIn(min = 44.dp),
      contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
      // When both flags are set, "Requested" wins over "Following".
      Text(tr(if (p.requested) "Requested" else "Following"), color = tokens.text)
    }
  } else {
    Button(
      onClick = onClick,
      modifier = Modifier.heightIn(min = 44.dp),
      colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
      contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
      Text(tr("Follow"))
    }
  }
}
