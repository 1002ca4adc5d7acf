/*
 * Holds one sponsor's id, name, line of text and colour.
 */
package app.momentum.account

data class Sponsor(val id: String, val name: String, val line: String, val colour: Long)
