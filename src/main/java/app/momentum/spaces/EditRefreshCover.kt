/*
 * Re-renders an item's cover file on the IO dispatcher when it has one, then refreshes the model's
 * cover.
 */
package app.momentum.spaces

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun editRefreshCover(item: BooksBatchViewModel.Item, model: BooksBatchViewModel) {
    item.cover?.let { withContext(Dispatchers.IO) { editMakeCover(item, it) } }
    model.refreshCover(item.uri)
}
