package app.momentum.account

/**
 * Field ceilings and byte ceilings, in one place.
 */
object BookLimits {
    /**
     * Text field ceilings. The byte ceilings below are 60 MiB for a PDF and 400 KiB for a cover.
     */
    const val TITLE = 160
    const val AUTHOR = 160
    const val SUBJECT = 80
    const val DESCRIPTION = 2000
    const val RIGHTS = 500
    const val QUESTION = 500
    const val ANSWER = 1000

    /** The PDF itself. */
    const val PDF_BYTES: Long = 60L * 1024 * 1024

    /** A cover. */
    const val COVER_BYTES = 400 * 1024
}
