package app.momentum.account

import java.util.concurrent.ConcurrentHashMap

/** Institutions seen so far, keyed by id. */
object OrgDirectory {
    /**
     * Readable and writable from several threads without a lock; null keys or values throw.
     */
    val seen = ConcurrentHashMap<String, OrgRef>()
}
