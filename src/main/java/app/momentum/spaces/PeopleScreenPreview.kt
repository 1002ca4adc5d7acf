package app.momentum.spaces

import app.momentum.design.tr
import java.io.File

/**
 * Passes the file and display name to peopleScreenShow.
 */
private class PeopleScreenPreview(
    private val preview: FilePreviewViewModel,
) : (File, String) -> Unit {
    override fun invoke(file: File, name: String) = peopleScreenShow(preview, file, name)
}

/** Opens a People file under its display name in the preview viewer, labelled as coming from My Uni. */
internal fun peopleScreenShow(preview: FilePreviewViewModel, file: File, name: String) {
    preview.open(PreviewSource.Local(file, name, from = tr("My Uni")))
}
