/*
 * Fixed color palette for dark and light themes, status indicators and file-type badges; each
 * value is opaque ARGB.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark-theme neutrals from the background up to the highest surface, then two outline tones.
 */
val ObsidianBlack = Color(0xFF090B12)
val CharcoalSurface = Color(0xFF151923)
val ElevatedGraphite = Color(0xFF1C2230)
val HighestGraphite = Color(0xFF232A3B)
val CrimsonOutline = Color(0xFF343B4B)
val CrimsonOutlineSubtle = Color(0xFF222836)

/**
 * Red accents; SoftRedHighlight's value recurs in StatusErrorDark and BadgeHtml.
 */
val DeepRoyalRed = Color(0xFF8F1020)
val PrimaryCrimson = Color(0xFFD62839)
val DeepCrimson = Color(0xFFC51F35)
val BrightRuby = Color(0xFFF04452)
val SoftRedHighlight = Color(0xFFFF6874)
val RoseGoldAccent = Color(0xFFFF8F9B)

/**
 * Dark-theme text tones, strongest first, then dark red-tinted containers.
 */
val PrimaryTextDark = Color(0xFFF5F5F7)
val SecondaryTextDark = Color(0xFFB4BBC9)
val MutedText = Color(0xFF8C95A6)
val DisabledTextDark = Color(0xFF687284)
val CrimsonContainerDark = Color(0xFF47101A)
val RubyContainerDark = Color(0xFF3A121C)
val CharcoalAccentContainer = Color(0xFF281B24)

/**
 * Light-theme neutrals, mirroring the dark set.
 */
val AlabasterBg = Color(0xFFF7F7FA)
val AlabasterSurface = Color(0xFFFFFFFF)
val AlabasterCard = Color(0xFFF0F1F6)
val AlabasterElevated = Color(0xFFE7E9F1)
val AlabasterOutline = Color(0xFFC8CDD9)
val AlabasterOutlineSubtle = Color(0xFFDDE1EB)

/**
 * Light-theme red roles; LightRubySecondary shares DeepRoyalRed's value.
 */
val LightCrimsonPrimary = Color(0xFFB91C2C)
val LightCrimsonContainer = Color(0xFFFFE4E7)
val LightCrimsonOnContainer = Color(0xFF6E0D19)
val LightRubySecondary = Color(0xFF8F1020)
val LightRubyContainer = Color(0xFFFDE8EB)
val LightRubyOnContainer = Color(0xFF540A13)

/**
 * Each status comes as a light-theme value and a Dark variant.
 */
val StatusSuccess = Color(0xFF15803D)
val StatusSuccessDark = Color(0xFF34D399)
val StatusWarning = Color(0xFFD97706)
val StatusWarningDark = Color(0xFFFBBF24)
val StatusError = Color(0xFFDC2626)
val StatusErrorDark = Color(0xFFFF6874)

/**
 * Badge tints by file kind; BadgeText repeats SecondaryTextDark's value.
 */
val BadgeFolder = Color(0xFFF04452)
val BadgeCode = Color(0xFFFB7185)
val BadgeJsonXml = Color(0xFFF59E0B)
val BadgeHtml = Color(0xFFFF6874)
val BadgeImage = Color(0xFFE879F9)
val BadgePdf = Color(0xFFEF4444)
val BadgeArchive = Color(0xFFF97316)
val BadgeAndroid = Color(0xFF34D399)
val BadgeMedia = Color(0xFF38BDF8)
val BadgeText = Color(0xFFB4BBC9)
