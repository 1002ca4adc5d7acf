/*
 * Holds a contact's route and name, with optional display and profile IDs.
 */
package app.momentum.account

data class Contact(val route: String, val name: String, val displayId: String?, val profileId: String? = null)
