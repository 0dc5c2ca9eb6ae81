/*
 * Defines the dark and light VaultExtendedColors palettes and exposes them through a composition
 * local, so composables read whichever palette is provided instead of naming either set. Any read
 * outside a provider falls back to the dark set.
 */
package com.example.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Dark set: the glass highlight, glows and scrim are lower-alpha versions of shared accent colors,
 * not separate colors.
 */
val DarkVaultExtendedColors =
    VaultExtendedColors(
        isDark = true,
        backdropTop = obsidianBlack,
        backdropBottom = Color(0xFF0E1019),
        glassSurface = charcoalSurface,
        glassElevated = elevatedGraphite,
        glassBorder = crimsonOutline,
        glassHighlight = brightRuby.copy(alpha = 0.28f),
        primaryGlow = primaryCrimson.copy(alpha = 0.14f),
        secondaryGlow = deepRoyalRed.copy(alpha = 0.14f),
        primaryAccent = primaryCrimson,
        brightAccent = brightRuby,
        secondaryText = secondaryTextDark,
        mutedText = mutedText,
        navBarSurface = Color(0xFF10131C).copy(alpha = 0.98f),
        navBarBorder = crimsonOutline,
        scrim = obsidianBlack.copy(alpha = 0.76f),
    )

/**
 * Light set: brightAccent and primaryAccent are the same color, so bright-accent styling does not
 * stand out from primary here.
 */
val LightVaultExtendedColors =
    VaultExtendedColors(
        isDark = false,
        backdropTop = alabasterBg,
        backdropBottom = Color(0xFFECEEF4),
        glassSurface = alabasterSurface,
        glassElevated = alabasterCard,
        glassBorder = alabasterOutline,
        glassHighlight = lightCrimsonPrimary.copy(alpha = 0.24f),
        primaryGlow = lightCrimsonPrimary.copy(alpha = 0.08f),
        secondaryGlow = lightRubySecondary.copy(alpha = 0.07f),
        primaryAccent = lightCrimsonPrimary,
        brightAccent = lightCrimsonPrimary,
        secondaryText = Color(0xFF334155),
        mutedText = Color(0xFF525D70),
        navBarSurface = alabasterSurface.copy(alpha = 0.98f),
        navBarBorder = alabasterOutline,
        scrim = Color(0xFF111827).copy(alpha = 0.45f),
    )

/**
 * A static local has no per-reader tracking, so providing a different palette recomposes the whole
 * provided subtree.
 */
val LocalVaultColors = staticCompositionLocalOf { DarkVaultExtendedColors }
