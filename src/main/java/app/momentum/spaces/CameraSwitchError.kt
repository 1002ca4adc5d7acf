/*
 * Runnable that records a camera switch failure as the engine error.
 */
package app.momentum.spaces

internal class CameraSwitchError(private val engine: CallEngine, private val e: String) : Runnable {
            override fun run() { engine.error = e }
        }
