/*
 * The app theme: a Material colour scheme built from the Color.kt palette, the matching
 * VaultExtendedColors set in LocalVaultColors, and the effective reduced-motion flag in
 * LocalReducedMotion. SYSTEM follows the device's dark setting.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.example.domain.model.ThemeMode

private val DarkColors =
    darkColorScheme(
        primary = PrimaryCrimson,
        onPrimary = Color.White,
        primaryContainer = CrimsonContainerDark,
        onPrimaryContainer = PrimaryTextDark,
        secondary = BrightRuby,
        onSecondary = Color.White,
        secondaryContainer = RubyContainerDark,
        onSecondaryContainer = PrimaryTextDark,
        tertiary = RoseGoldAccent,
        tertiaryContainer = CharcoalAccentContainer,
        background = ObsidianBlack,
        onBackground = PrimaryTextDark,
        surface = CharcoalSurface,
        onSurface = PrimaryTextDark,
        surfaceVariant = ElevatedGraphite,
        onSurfaceVariant = SecondaryTextDark,
        surfaceContainerLow = CharcoalSurface,
        surfaceContainer = ElevatedGraphite,
        surfaceContainerHigh = HighestGraphite,
        surfaceContainerHighest = HighestGraphite,
        outline = CrimsonOutline,
        outlineVariant = CrimsonOutlineSubtle,
        error = StatusErrorDark,
        scrim = DarkVaultExtendedColors.scrim,
    )

private val LightColors =
    lightColorScheme(
        primary = LightCrimsonPrimary,
        onPrimary = Color.White,
        primaryContainer = LightCrimsonContainer,
        onPrimaryContainer = LightCrimsonOnContainer,
        secondary = LightRubySecondary,
        onSecondary = Color.White,
        secondaryContainer = LightRubyContainer,
        onSecondaryContainer = LightRubyOnContainer,
        background = AlabasterBg,
        surface = AlabasterSurface,
        surfaceVariant = AlabasterCard,
        onSurfaceVariant = LightVaultExtendedColors.secondaryText,
        surfaceContainerLow = AlabasterSurface,
        surfaceContainer = AlabasterCard,
        surfaceContainerHigh = AlabasterElevated,
        surfaceContainerHighest = AlabasterElevated,
        outline = AlabasterOutline,
        outlineVariant = AlabasterOutlineSubtle,
        error = StatusError,
        scrim = LightVaultExtendedColors.scrim,
    )

@Composable
fun VaultTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    reduceAnimations: Boolean = false,
    content: @Composable () -> Unit
) {
    val dark =
        when (themeMode) {
            ThemeMode.SYSTEM -> isSystemInDarkTheme()
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
        }
    CompositionLocalProvider(
        LocalVaultColors provides if (dark) DarkVaultExtendedColors else LightVaultExtendedColors,
        LocalReducedMotion provides rememberEffectiveReducedMotion(reduceAnimations),
    ) {
        MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
    }
}

val MaterialTheme.extendedColors: VaultExtendedColors
    @Composable
    @ReadOnlyComposable
    get() = LocalVaultColors.current
