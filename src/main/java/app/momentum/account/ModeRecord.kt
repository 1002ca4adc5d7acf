/*
 * Holds a record's text, status, revision, Long timestamps, metadata and files. Sender and
 * organizationId default to null and recipients to an empty list, so callers can leave them out;
 * each recipient pairs a string with a nullable Long.
 */
package app.momentum.account

data class ModeRecord(val id: String, val kind: String, val title: String, val body: String, val status: String, val revision: Long, val created: Long, val updated: Long, val owner: Boolean, val metadata: Map<String, String>, val files: List<ModeFile>, val sender: String? = null, val recipients: List<Pair<String, Long?>> = emptyList(), val organizationId: String? = null)
