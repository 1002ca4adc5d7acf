/*
 * Lists the mode-switcher styles a user can pick, each with an id, a title, a summary and usage
 * text for display. The companion turns an id back into a style and falls back to a default when
 * nothing matches. Every style except the classic one counts as dot-driven.
 */
package app.momentum.spaces

/**
 * The mode-switcher menu styles the user can choose between.
 */
enum class SwitcherStyle(
    val id: String,
    val title: String,
    val summary: String,
    /** Short instruction telling the user how to operate this style. */
    val how: String,
) {
    /**
     * First entry, and also the style that the companion returns when an id matches nothing.
     */
    ARC(
        "arc", "Arc fan", "Favourites fan out in three rings above the dot. Your top two sit closest.",
        how = "Hold the dot, then drag onto a mode. The screen previews it. Lift to switch, or drag back to the dot to cancel.",
    ),
    STACK(
        "stack", "Speed-dial stack", "Favourites rise in a column, with their names.",
        how = "Hold the dot, then slide straight up. Only the height matters, so your thumb can drift sideways.",
    ),
    DECK(
        "deck", "Card deck", "A hand of cards showing each mode’s last screen.",
        how = "Hold the dot, lift your thumb a little, then slide left and right across the cards.",
    ),
    EDGE(
        "edge", "Edge scrubber", "All 17 modes along the edge of the screen.",
        how = "Hold the dot, slide up onto the list, then up and down. The row under your thumb grows.",
    ),
    BUBBLE(
        "bubble", "Bubble preview", "The preview shows in a small bubble, so your screen stays put.",
        how = "Hold the dot and drag onto a mode. A bubble shows what’s there. Lift to switch.",
    ),
    ORBIT(
        "orbit", "Orbit ring", "A real joystick: push your thumb in a direction.",
        how = "Hold the dot, then push a short way in any direction, like a game stick. The mode that way lights up.",
    ),
    /**
     * The last entry, with no dot, so the Boolean check gives false for it alone.
     */
    CLASSIC(
        "classic", "Classic island", "Today’s island, with no dot.",
        how = "Swipe the profile button up or down to step through modes, or tap it for Your Spaces.",
    );

    /** True for every style driven by the dot; only [CLASSIC] has no dot. */
    val joystick: Boolean get() = this != CLASSIC

    companion object {
        val DEFAULT = ARC
        /**
         * Compares ids exactly and case-sensitively, so "ARC", "Arc" or a null id all match no
         * entry and give DEFAULT, which is ARC.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
