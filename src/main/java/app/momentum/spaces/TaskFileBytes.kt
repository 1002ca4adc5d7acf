package app.momentum.spaces

import app.momentum.account.ModeFile

/** Fetch a file entry's bytes from the workspace. */
private suspend fun taskFileBytes(model: WorkspaceViewModel, file: ModeFile): ByteArray =
    model.fileBytes(file.id)
