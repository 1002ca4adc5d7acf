package app.momentum.spaces

import app.momentum.account.ModeFile

/** Loads the bytes of a file in the given mode. */
private suspend fun loadFileBytes(model: ModesViewModel, modeId: String, file: ModeFile): ByteArray =
    model.fileBytes(modeId, file.id)
