/*
 * Runnable that stores which camera is now active on the engine.
 */
package app.momentum.spaces

internal class CameraSwitchDone(private val engine: CallEngine, private val front: Boolean) : Runnable {
            override fun run() { engine.frontCamera = front }
        }
