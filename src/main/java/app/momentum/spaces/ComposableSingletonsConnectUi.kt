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
   * Captures no state, so this single instance is reused on every recomposition and the slot
   * parameter always receives the same reference. The label goes through tr, so it follows the
   * current language.
   */
  internal val `lambda$_1365912664`: @Composable (RowScope.() -> Unit) = {
    Text(tr("Apply"), fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$754604018`: @Composable (LazyItemScope.() -> Unit) = {
    SectionHead("People you may know", null) {}
  }

  internal val `lambda$_2025117382`: @Composable (() -> Unit) = {
    Text(tr("Search jobs, skills, companies"))
  }

  internal val `lambda$_1883357037`: @Composable (LazyItemScope.() -> Unit) = {
    SectionHead("Invitations", null) {}
  }

  internal val `lambda$_1249045692`: @Composable (() -> Unit) = {
    Text(tr("Why you're a good fit, and how to reach you"))
  }

  internal val `lambda$500828705`: @Composable (LazyItemScope.() -> Unit) = {
    SectionHead("Your applications", null) {}
  }

  internal val `lambda$556457603`: @Composable (() -> Unit) = {
    Text(tr("A note to the company"))
  }

  internal val `lambda$_1548054625`: @Composable (() -> Unit) = {
    Text(tr("Add a skill, e.g. Kotlin"))
  }

  /**
   * Same body as the other Loading lambdas, yet each is its own value held for the life of the
   * object, so every caller keeps one fixed reference.
   */
  internal val `lambda$_1755983618`: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }

  internal val `lambda$_1065217174`: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }

  // Slot content that renders nothing.
  internal val lambda963943369: @Composable (() -> Unit) = {}

  internal val `lambda$_840180686`: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }

  internal val `lambda$_562302582`: @Composable (LazyItemScope.() -> Unit) = {
    Loading()
  }
}
