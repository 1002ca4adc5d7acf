/*
 * Chooses animation specs by reading LocalMotionAllowed from the current composition: when it is
 * true, each accessor returns the matching MomentumSprings spec; otherwise it returns snap(), so
 * values jump straight to their target.
 */
package app.momentum.design

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable

object MotionSpecs {
    /**
     * Reading LocalMotionAllowed.current means these accessors can only be called during
     * composition.
     */
    @Composable
    fun <T> spatial(): FiniteAnimationSpec<T> =
        if (LocalMotionAllowed.current) MomentumSprings.spatial() else snap()

    @Composable
    fun <T> fastSpatial(): FiniteAnimationSpec<T> =
        if (LocalMotionAllowed.current) MomentumSprings.fastSpatial() else snap()

    @Composable
    fun <T> slowSpatial(): FiniteAnimationSpec<T> =
        if (LocalMotionAllowed.current) MomentumSprings.slowSpatial() else snap()

    @Composable
    fun <T> effects(): FiniteAnimationSpec<T> =
        if (LocalMotionAllowed.current) MomentumSprings.effects() else snap()

    /**
     * Like the other accessors, its type parameter T is inferred from the value being animated.
     */
    @Composable
    fun <T> fastEffects(): FiniteAnimationSpec<T> =
        if (LocalMotionAllowed.current) MomentumSprings.fastEffects() else snap()
}
