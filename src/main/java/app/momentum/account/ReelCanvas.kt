package app.momentum.account

// Output canvas; defaults to 1080×1920 at 30 fps without HDR.
data class ReelCanvas(val w: Int = 1080, val h: Int = 1920, val fps: Int = 30, val hdr: Boolean = false)
