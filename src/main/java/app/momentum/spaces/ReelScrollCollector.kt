/*
 * Each emitted float becomes a bars scroll delta of previous minus new, times 1000, then becomes
 * the previous; 0.30 then 0.25 gives 50.
 */
package app.momentum.spaces

import app.momentum.design.IslandScrollState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ReelScrollCollector(
    private val bars: IslandScrollState,
    private val last: Ref.FloatRef,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        bars.onScroll((last.element - value) * 1000f)
        last.element = value
    }
}
