/*
 * Holds composable lambdas as fields of one object, so each lambda is built once and the same
 * instance is passed wherever it serves as slot content. Labels and placeholders pass their text
 * through tr, section headers call SectionHead, and the loading items call Loading.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.momentum.design.tr

/** Extracted Compose lambdas (cached singletons for slot-style params). */
internal object ComposableSingletonsConnectUiKt {
  /**
   * The RowScope receiver means this lambda fits only slots that run their content inside a
   * RowScope.
   */
  internal val applyLabel: @Composable (RowScope.() -> Unit) = {
    Text(tr("Apply"), fontWeight = FontWeight.SemiBold)
  }

  /**
   * The header text goes to SectionHead as a literal rather than through tr, together with null
   * and an empty trailing lambda.
   */
  internal val peopleYouMayKnowHeader: @Composable (LazyItemScope.() -> Unit) = {
    SectionHead("People you may know", null) {}
  }

  internal val searchJobsPlaceholder: @Composable (() -> Unit) = {
    Text(tr("Search jobs, skills, companies"))
  }

  internal val invitationsHeader: @Composable (LazyItemScope.() -> Unit) = {
    SectionHead("Invitations", null) {}
  }

  internal val goodFitNoteLabel: @Composable (() -> Unit) = {
    Text(tr("Why you're a good fit, and how to reach you"))
  }

  internal val yourApplicationsHeader: @Composable (LazyItemScope.() -> Unit) = {
    SectionHead("Your applications", null) {}
  }

  internal val noteToCompanyLabel: @Composable (() -> Unit) = {
    Text(tr("A note to the company"))
  }

  internal val addSkillPlaceholder: @Composable (() -> Unit) = {
    Text(tr("Add a skill, e.g. Kotlin"))
  }

  /**
   * All four loading items have the same body, but each field is its own instance.
   */
  internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }

  internal val loadingItem2: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }

  // Slot content that renders nothing.
  internal val emptySlot: @Composable (() -> Unit) = {}

  internal val loadingItem3: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }

  internal val loadingItem4: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }
}
