package app.momentum.spaces

/** What kind of surface can render a file. */
enum class PreviewType(val label: String) {
    /**
     * Video, Audio and Unknown are neither editable nor printable; Pdf, Image and Text print but
     * cannot be edited.
     */
    Pdf("PDF"),
    Doc("Word document"),
    Sheet("Excel spreadsheet"),
    Csv("CSV spreadsheet"),
    Image("Image"),
    Video("Video"),
    Audio("Audio"),
    Text("Text file"),
    Unknown("File");

    /** Docs, sheets and CSVs can be edited. */
    val editable get() = this == Doc || this == Sheet || this == Csv

    /** Types that can be printed. */
    val printable get() = this == Pdf || this == Doc || this == Sheet || this == Csv || this == Image || this == Text
}
