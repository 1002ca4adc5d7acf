package app.momentum.spaces.camera

/** Latest frame analysis, shared across threads. */
internal class Analysis {
    @Volatile var qr: String? = null
    /**
     * Each field is volatile on its own, so a reader may mix fields from different frames.
     */
    @Volatile var histogram: IntArray = IntArray(0)
    @Volatile var peaks: FloatArray = FloatArray(0)
    @Volatile var glare = false
    /** Bumped once per analyzed frame. */
    @Volatile var frame = 0
}
