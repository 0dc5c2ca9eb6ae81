/*
 * Holds one palette of theme colors and builds brushes from it when they are read. Most gradients
 * choose fixed colors by isDark alone, so changing accent fields through copy leaves them as they
 * were. Only the backdrop gradient follows the palette's own fields.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class VaultExtendedColors(
    val isDark: Boolean,
    val backdropTop: Color,
    val backdropBottom: Color,
    val glassSurface: Color,
    val glassElevated: Color,
    val glassBorder: Color,
    val glassHighlight: Color,
    val primaryGlow: Color,
    val secondaryGlow: Color,
    val primaryAccent: Color,
    val brightAccent: Color,
    val secondaryText: Color,
    val mutedText: Color,
    val navBarSurface: Color,
    val navBarBorder: Color,
    val scrim: Color,
) {
    /**
     * Each getter builds a new Brush on every read. With default offsets, linearGradient runs from
     * the top-left to the bottom-right of the drawn area.
     */
    val primaryGradient: Brush
        get() =
            Brush.linearGradient(
                colors =
                    if (isDark) {
                        listOf(deepCrimson, brightRuby)
                    } else {
                        listOf(deepRoyalRed, lightCrimsonPrimary)
                    },
            )

    /**
     * Runs from backdropTop at the top of the drawn height to backdropBottom at the bottom.
     */
    val backdropGradient: Brush
        get() =
            Brush.verticalGradient(
                colors = listOf(backdropTop, backdropBottom),
            )

    val heroCardGradient: Brush
        get() =
            Brush.linearGradient(
                colors =
                    if (isDark) {
                        listOf(Color(0xFF20151C), charcoalSurface)
                    } else {
                        listOf(alabasterSurface, Color(0xFFFFF5F6))
                    },
            )

    /**
     * In dark mode this gradient ends on primaryCrimson, the same color as the dark palette's
     * primaryAccent.
     */
    val dangerGradient: Brush
        get() =
            Brush.linearGradient(
                colors =
                    if (isDark) {
                        listOf(deepRoyalRed, primaryCrimson)
                    } else {
                        listOf(Color(0xFFB91C1C), statusError)
                    },
            )
}
