/*
 * Holds a process-wide, mutable list of ids, empty until assigned.
 */
package app.momentum.spaces

object LocalModeList { var ids: List<String> = emptyList() }
