package app.momentum.spaces

/**
 * Where a chat's end-to-end encryption stands on this phone (see InboxViewModel.e2eState): both
 * ends on with the other key known, only our end on, only theirs, neither, or not offered (groups).
 */
enum class E2EState { Off, Waiting, Invited, On, Unavailable }
