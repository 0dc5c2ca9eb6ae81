/*
 * Decides whether motion should be reduced and applies a press-driven shrink to tappable controls.
 * The first function combines a user flag with the system animator duration scale. The press
 * modifier instead reads the flag from LocalReducedMotion, so a caller must provide that local for
 * reduced motion to take effect there.
 */
package com.example.ui.theme

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext

/**
 * Reduced motion applies when the system animator duration scale is 0 or the user asked for reduced animations.
 * Settings.Global is only read, never written.
 */
val LocalReducedMotion = compositionLocalOf { false }

@Composable
fun rememberEffectiveReducedMotion(userReduceAnimations: Boolean): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so the setting is read once per context and a later change in system
    // settings is not picked up until the context changes.
    val systemAnimatorOff = remember(context) {
        // Any exception from the read gives false, and a missing setting defaults to 1f, so motion
        // stays on unless the scale is exactly 0.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
    // Either source alone is enough: with the user flag false and the system scale at 0, this
    // returns true.
    return userReduceAnimations || systemAnimatorOff
}

/** Subtle interactive press scale for tappable controls. */
fun Modifier.pressScaleEffect(
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    pressedScale: Float = 0.975f,
): Modifier = composed {
    val reduced = LocalReducedMotion.current
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks only while enabled, pressed and not reduced; for example, pressed and enabled gives
    // 0.975, but any reduced case stays at 1f.
    val targetScale = if (enabled && pressed && !reduced) pressedScale else 1f
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = if (reduced) {
            // A zero-length tween makes the scale jump straight to its target.
            tween(durationMillis = 0)
        } else {
            VaultMotion.springSnappy()
        },
        label = "press_scale",
    )
    // Scaling in the graphics layer changes only drawing, so layout size and neighbours do not
    // move.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
