package app.momentum.spaces

import java.io.File

/**
 * Passes the file and display name to peopleScreenShow.
 */
private class PeopleScreenPreview(
    private val preview: FilePreviewViewModel,
) : (File, String) -> Unit {
    override fun invoke(file: File, name: String) = peopleScreenShow(preview, file, name)
}
