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

/**
 * Each property holds one composable content lambda that captures no outer state, so one instance
 * is shared by every caller and every recomposition; the shown text comes only from tr.
 */
internal object ComposableSingletonsOrgSocialUiKt {
  /**
   * Adds 32.dp of empty height as a lazy list item, for example spacing after the last row.
   */
  internal val `lambda$1689118863`: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.height(32.dp))
  }

  /**
   * The RowScope receiver fits slots that lay out content in a Row, such as Material3 button
   * content.
   */
  internal val `lambda$1197073358`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Cancel"))
  }

  internal val `lambda$-126677995`: @Composable () -> Unit = {
    Text(text = tr("Report this page"))
  }

  internal val `lambda$633826057`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Save"))
  }

  internal val `lambda$-1013536885`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Cancel"))
  }

  internal val `lambda$-1379513520`: @Composable () -> Unit = {
    Text(text = tr("Edit page"))
  }

  internal val `lambda$-1874897887`: @Composable () -> Unit = {
    Text(text = tr("Bio"))
  }

  /**
   * This label only shows the expected URL form; nothing here checks the input.
   */
  internal val `lambda$-1440088360`: @Composable () -> Unit = {
    Text(text = tr("Website (https://…)"))
  }

  internal val `lambda$-185306343`: @Composable () -> Unit = {
    Text(text = tr("Location"))
  }

  internal val `lambda$-845138851`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Change logo"))
  }

  internal val `lambda$370294996`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Change cover"))
  }

  internal val `lambda$971464541`: @Composable () -> Unit = {
    Text(text = tr("Social media team"))
  }

  internal val `lambda$-1310163178`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Done"))
  }

  internal val `lambda$1684663539`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Confirm"))
  }

  internal val `lambda$1973482929`: @Composable RowScope.() -> Unit = {
    Text(text = tr("Cancel"))
  }

  internal val `lambda$1303847643`: @Composable () -> Unit = {
    Text(text = tr("Your password"))
  }
}
