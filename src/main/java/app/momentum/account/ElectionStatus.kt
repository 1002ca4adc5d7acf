package app.momentum.account

/** The open stages of an election as the elections screen names them. */
enum class ElectionStatus(val displayName: String) {
    /** Nominations are open; candidates stand and are reviewed. */
    PREPARATION("Nominations open"),

    /** Voting is open. */
    VOTING("Voting open"),
}
