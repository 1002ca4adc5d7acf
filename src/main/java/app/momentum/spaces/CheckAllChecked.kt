package app.momentum.spaces

import android.app.Application
import app.momentum.account.CoreError

// An item that fails the check is marked skipped instead of failing the whole batch.
internal suspend fun checkAllChecked(model: BooksBatchViewModel, app: Application, item: BooksBatchViewModel.Item): BooksBatchViewModel.Item =
    runCatching { model.check(app, item) }.getOrElse { err ->
        item.copy(state = BooksBatchViewModel.State.Skipped, note = (err as? CoreError)?.message ?: "This PDF couldn't be opened. It may be damaged.")
    }
