/*
 * Holds prebuilt composable lambdas, each showing one fixed label passed through tr, plus one 32
 * dp spacer. Keeping them as vals lets one lambda instance be passed into other composables'
 * content slots. The RowScope ones fit row-scoped slots, the plain ones fit unscoped slots, and
 * the LazyItemScope one is a lazy-list item.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.tr

internal object ComposableSingletonsOrgSocialUiKt {
  /**
   * Draws nothing and only takes up 32 dp of height in a lazy list.
   */
  internal val bottomGapItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.height(32.dp))
  }

  /**
   * This text also appears in cancelLabel2 and cancelLabel3, so changing the wording means editing
   * all three.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Cancel"))
  }

  internal val reportThisPageLabel: @Composable () -> Unit = {
    Text(text = tr("Report this page"))
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Save"))
  }

  internal val cancelLabel2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Cancel"))
  }

  internal val editPageLabel: @Composable () -> Unit = {
    Text(text = tr("Edit page"))
  }

  internal val bioLabel: @Composable () -> Unit = {
    Text(text = tr("Bio"))
  }

  /**
   * The https example is only display text, and nothing here checks what is typed.
   */
  internal val websiteLabel: @Composable () -> Unit = {
    Text(text = tr("Website (https://…)"))
  }

  internal val locationLabel: @Composable () -> Unit = {
    Text(text = tr("Location"))
  }

  internal val changeLogoLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Change logo"))
  }

  internal val changeCoverLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Change cover"))
  }

  internal val socialMediaTeamLabel: @Composable () -> Unit = {
    Text(text = tr("Social media team"))
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Done"))
  }

  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Confirm"))
  }

  internal val cancelLabel3: @Composable RowScope.() -> Unit = {
    Text(text = tr("Cancel"))
  }

  internal val yourPasswordLabel: @Composable () -> Unit = {
    Text(text = tr("Your password"))
  }
}
