/*
 * Pairs a filename with its raw bytes and holds no logic.
 */
package app.momentum.account

class Slips(val filename: String, val bytes: ByteArray)
