// Test stand-in for the Core backend (not the real service): starts it alone, for trying the API by hand.
package app.momentum.stubs

/** `CoreStandInMain [port]`: serves on 127.0.0.1:port (default 8080; 0 = any free port) until killed. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val standIn = CoreStandIn().start(port)
    println("Core stand-in (test double, not the real Core) at ${standIn.origin}")
    println("Seeded sign-ins:")
    standIn.read { state ->
        state.users.values.forEach { user ->
            val notes = listOfNotNull(
                user.ageGroup.takeIf { it == "minor" },
                "minor lock".takeIf { user.minorLock },
                "deletion pending".takeIf { user.lifecycle == "deletion_pending" },
            ).joinToString(", ")
            println("  ${user.momentumId}  \"${user.password}\"  ${user.name} (route ${user.number})${if (notes.isEmpty()) "" else " [$notes]"}")
        }
    }
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    Thread.currentThread().join()
}
