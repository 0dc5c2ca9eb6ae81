/*
 * Gathers shared animation durations and specs so transitions use the same timing; callers pass
 * one of these specs to an animate call.
 */
package com.example.ui.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object VaultMotion {
    const val FastDurationMs = 150
    const val StandardDurationMs = 240
    const val EmphasizedDurationMs = 300

    /**
     * Generic in T, so one spec can animate Float, Dp or Color values over 240 ms.
     */
    fun <T> standardTween(): TweenSpec<T> =
        tween(
            durationMillis = StandardDurationMs,
            easing = FastOutSlowInEasing,
        )

    fun <T> fastTween(): TweenSpec<T> =
        tween(
            durationMillis = FastDurationMs,
            easing = FastOutSlowInEasing,
        )

    /**
     * With no-bounce damping the value never overshoots its target, and stiffness sets how long it
     * takes.
     */
    fun <T> springSnappy(): SpringSpec<T> =
        spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMediumLow,
        )
}
