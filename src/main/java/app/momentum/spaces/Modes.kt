package app.momentum.spaces

import app.momentum.account.SpaceModesClient
import app.momentum.design.IslandItem

/**
 * The Space modes.
 */
val AllSpaceModes = listOf(
    SpaceMode("feed", "Feed", "Your people, in pictures", 4),
    SpaceMode("flow", "Flow", "Moments in motion", 4),
    SpaceMode("watch", "Watch", "Videos, Shorts and your Studios", 5, overview = "Watch tabs and full-height Shorts reel"),
    SpaceMode("pulse", "Pulse", "A little thought. A new conversation.", 4),
    SpaceMode("browser", "Bro", "Browser · Follow your curiosity", 5, overview = "Bro from modes-studio-v2"),
    SpaceMode("maps", "Maps", "Somewhere worth going", 5, overview = "Maps from modes-studio-v2"),
    SpaceMode("ride", "Ride", "Your next journey", 5, overview = "Ride from modes-studio-v2"),
    SpaceMode("upi", "UPI", "Payments, with clarity", 5, overview = "UPI from modes-studio-v2"),
    SpaceMode("my-uni", "My Uni", "Your university and granted academic roles", 5,
        overview = "the embedded My Uni web app from the current Spaces (next sub-step)"),
    SpaceMode("workspace", "M Workspace", "Company projects, tasks and file versions", 5),
    SpaceMode("ship", "Ship", "Personal and organisation letters", 5),
    SpaceMode("marketplace", "Marketplace", "Listings and direct enquiries", 5),
    SpaceMode("inside-internet", "Inside Internet", "Your Momentum sites and internal search", 5),
    SpaceMode("connect", "Connect", "Professional profiles and consent-based hiring", 5),
    SpaceMode("founders", "Founders", "The Founder Edition network", 5),
    SpaceMode("students-community-connectors", "Students Community Connectors", "Cross-college student communities", 5),
    SpaceMode("media", "Media", "Articles and editorial review", 5),
)

/** The inbox bottom bar. */
val InboxIsland = listOf(
    IslandItem("chats", "Chats", "chats"),
    IslandItem("calls", "Calls", "calls"),
    IslandItem("signins", "Sign-ins", "signins"),
    IslandItem("you", "You", "profile"),
)

/** The social modes. */
val SocialModes = setOf("feed", "flow", "pulse")

/** The modes served through [SpaceModesClient]. */
val ServerModes = SpaceModesClient.MODES

/** Every mode that has its own native UI: the social modes, the server modes and the
 *  account-only ones (Browser, Watch, Maps, Ride, UPI). */
val BuiltModes = SocialModes + ServerModes + setOf("browser", "watch", "maps", "ride", "upi")

/** The modes the user can open: a minor only gets My Uni; everyone else gets the
 *  modes the edition allows, minus the hidden ones. */
fun getSpaceModes(): List<SpaceMode> = if (ModeAccess.minor) {
    // A minor's list ignores the edition and the hidden set, so it always holds exactly the My Uni
    // entry.
    AllSpaceModes.filter { it.id == "my-uni" }
} else {
    // Keeps the declaration order of AllSpaceModes, which is also the order neighbourMode steps
    // through.
    AllSpaceModes.filter { Edition.allows(it.id) && it.id !in ModeAccess.hidden }
}

/**
 * An unknown id falls back to the first available mode; this throws NoSuchElementException if no
 * mode is available.
 */
fun modeById(id: String): SpaceMode = getSpaceModes().firstOrNull { it.id == id } ?: getSpaceModes().first()

/** Steps [delta] at a time through the available modes from [id] and returns the first
 *  one in the local mode list (or in the available modes when that list is empty). */
fun neighbourMode(id: String, delta: Int): String {
    // Used only as a membership test; the stepping order comes from enabledIds.
    val order = LocalModeList.ids.ifEmpty { getSpaceModes().map { it.id } }
    // An id that is not available gives index -1, so stepping starts from index 0 instead.
    val enabledIds = getSpaceModes().map { it.id }
    // floorMod keeps the index non-negative when stepping backwards.
    val i = enabledIds.indexOf(id).coerceAtLeast(0)
    // At most one full lap. With one or more modes, the last step lands back on the start index.
    // With no modes, the range 1..0 is empty, so floorMod never sees a zero size.
    for (step in 1..enabledIds.size) {
        // Example: with modes [feed, flow, watch, pulse], starting at feed with delta -1,
        // floorMod(-1, 4) = 3 picks pulse.
        val candidate = enabledIds[Math.floorMod(i + delta * step, enabledIds.size)]
        if (candidate in order) return candidate
    }
    // No mode qualified, so the caller stays on the current id.
    return id
}

/**
 * Per-mode footer. Modes without an island of their own get a generic
 * Home / Recent / Profile row.
 */
fun islandFor(modeId: String): List<IslandItem> = when (modeId) {
    "feed", "flow", "pulse" -> listOf(
        IslandItem("home", "Home", "home"),
        IslandItem("explore", "Explore", "explore"),
        IslandItem("create", "Create", "create-plus", true),
        IslandItem("activity", "Activity", "activity"),
        IslandItem("profile", "Profile", "profile"),
    )
    "watch" -> listOf(
        IslandItem("home", "Home", "home"),
        IslandItem("shorts", "Shorts", "reels"),
        IslandItem("create", "Create", "create-plus", true),
        IslandItem("channels", "Channels", "channels"),
        IslandItem("you", "You", "profile"),
    )
    "upi" -> listOf(
        IslandItem("home", "Pay", "upi"),
        IslandItem("activity", "History", "history"),
        IslandItem("help", "Help", "help"),
    )
    "maps" -> listOf(
        IslandItem("home", "Map", "maps"),
        IslandItem("saved", "Saved places", "save"),
        IslandItem("profile", "Profile", "profile"),
    )
    "ride" -> listOf(
        IslandItem("home", "Ride", "ride"),
        IslandItem("profile", "Profile", "profile"),
    )
    // Connect's profile tab is the work profile rather than the generic "You".
    "connect" -> listOf(
        IslandItem("home", "Home", "home"),
        IslandItem("network", "My network", "people"),
        IslandItem("jobs", "Jobs", "connect"),
        IslandItem("me", "Work profile", "edit-profile"),
    )
    else -> listOf(
        IslandItem("home", "Home", "home"),
        IslandItem("recent", "Recent", "activity"),
        IslandItem("profile", "Profile", "profile"),
    )
}
