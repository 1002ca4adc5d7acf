/*
 * Delegates detecting whether a file has audio to SoundMix.hasAudio.
 */
package app.momentum.spaces

import java.io.File

internal suspend fun hasAudio(file: File) = SoundMix.hasAudio(file)
