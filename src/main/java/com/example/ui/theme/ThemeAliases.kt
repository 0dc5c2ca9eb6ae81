/*
 * Other spellings callers use for theme values defined elsewhere in this package. They live in their
 * own file because a camelCase twin in the same file as its PascalCase original would clash on the JVM.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val obsidianBlack = ObsidianBlack
val charcoalSurface = CharcoalSurface
val elevatedGraphite = ElevatedGraphite
val crimsonOutline = CrimsonOutline
val deepRoyalRed = DeepRoyalRed
val primaryCrimson = PrimaryCrimson
val deepCrimson = DeepCrimson
val brightRuby = BrightRuby
val secondaryTextDark = SecondaryTextDark
val mutedText = MutedText
val alabasterBg = AlabasterBg
val alabasterSurface = AlabasterSurface
val alabasterCard = AlabasterCard
val alabasterOutline = AlabasterOutline
val lightCrimsonPrimary = LightCrimsonPrimary
val lightRubySecondary = LightRubySecondary
val statusSuccessDark = StatusSuccessDark
val statusWarningDark = StatusWarningDark
val statusError = StatusError
val badgeFolder = BadgeFolder
val badgeCode = BadgeCode
val badgeJsonXml = BadgeJsonXml
val badgeHtml = BadgeHtml
val badgeImage = BadgeImage
val badgePdf = BadgePdf
val badgeArchive = BadgeArchive
val badgeAndroid = BadgeAndroid
val badgeMedia = BadgeMedia
val badgeText = BadgeText
val white = Color.White
val whiteSilver = PrimaryTextDark
val silverShade = SecondaryTextDark

val localVaultColors get() = LocalVaultColors
