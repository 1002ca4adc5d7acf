/*
 * Holds a place record: id, title, detail, lat, lon and a version.
 */
package app.momentum.account

/**
 * Equality covers all six fields, so differing versions make places unequal.
 */
data class Place(val id: String, val title: String, val detail: String, val lat: Double, val lon: Double, val version: Long = 0)
