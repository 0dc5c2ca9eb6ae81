/*
 * Supplies the app's shared Compose building blocks: a full-screen glowing backdrop, glass-style
 * cards, three button styles, a status pill, outlined text field colours, and an animated dialog
 * shell with a ready-made notice dialog built on it. Every piece reads its palette from
 * LocalVaultColors and MaterialTheme during composition, so each must be called inside the app
 * theme. The buttons share one pattern: a transparent Material button over a clipped gradient
 * background, with one remembered interaction source feeding both the button and pressScaleEffect.
 * VaultDialogueNoticeDialog combines PremiumDialogSurface, VaultStatusPill and both button kinds,
 * and picks its accent, label and icon from the notice.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BuildCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.domain.model.VaultDialogueNotice
import com.example.ui.theme.LocalReducedMotion
import com.example.ui.theme.LocalVaultColors
import com.example.ui.theme.VaultMotion
import com.example.ui.theme.VaultRadii
import com.example.ui.theme.VaultSizes
import com.example.ui.theme.brightRuby
import com.example.ui.theme.pressScaleEffect
import com.example.ui.theme.statusWarningDark

/**
 * Fills all available space with the backdrop gradient, paints two soft radial glows behind the
 * content, and makes onBackground the default content colour for everything inside.
 */
@Composable
fun VaultAtmosphereBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val colors = LocalVaultColors.current
    val contentColor = MaterialTheme.colorScheme.onBackground
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backdropGradient)
            .drawWithCache {
                // drawWithCache rebuilds these brushes only when the size changes, not on every
                // frame. On a 1000 by 2000 px box the top glow is centred at (850, 160) with a
                // radius of 900 px, because maxDimension is 2000.
                val primaryGlow =
                    Brush.radialGradient(
                        colors = listOf(colors.primaryGlow, Color.Transparent),
                        center = Offset(size.width * 0.85f, size.height * 0.08f),
                        radius = size.maxDimension * 0.45f
                    )
                val secondaryGlow =
                    Brush.radialGradient(
                        colors = listOf(colors.secondaryGlow, Color.Transparent),
                        center = Offset(size.width * 0.12f, size.height * 0.72f),
                        radius = size.maxDimension * 0.4f
                    )

                // Each circle uses the same centre and radius as its gradient, so the gradient
                // reaches transparent exactly at the circle's edge and no hard rim shows.
                onDrawBehind {
                    drawCircle(
                        brush = primaryGlow,
                        radius = size.maxDimension * 0.45f,
                        center = Offset(size.width * 0.85f, size.height * 0.08f)
                    )
                    // This is the lower-left glow, centred at 12% of the width and 72% of the
                    // height. On the same 1000 by 2000 box that is (120, 1440) with a radius of
                    // 800 px.
                    drawCircle(
                        brush = secondaryGlow,
                        radius = size.maxDimension * 0.4f,
                        center = Offset(size.width * 0.12f, size.height * 0.72f)
                    )
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Without this provider, text and icons in content would inherit whatever content colour
        // the caller had, which may not contrast with the backdrop.
        CompositionLocalProvider(
            LocalContentColor provides contentColor
        ) {
            content()
        }
    }
}

/**
 * Card container that stacks its content in a padded column over a glass fill. Setting elevated
 * switches the fill to the hero gradient and adds a tinted shadow. Passing accentGlow recolours
 * the border, the top highlight line and the shadow.
 */
@Composable
fun GlassSurfaceCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(VaultRadii.card),
    elevated: Boolean = false,
    accentGlow: Color? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalVaultColors.current
    val fillBrush =
        if (elevated)
            colors.heroCardGradient
        else
            SolidColor(colors.glassSurface)
    // A given accent is shown at 42% alpha so the border stays subtle; otherwise the theme's glass
    // border colour is used.
    val borderColor =
        if (accentGlow != null) {
            accentGlow.copy(alpha = 0.42f)
        } else {
            colors.glassBorder
        }

    // The highlight line falls back to the theme highlight when no accent is given, and is drawn
    // at 60% alpha in either case.
    val resolvedGlow = accentGlow ?: colors.glassHighlight
    val highlightColor = resolvedGlow.copy(alpha = 0.60f)

    // Modifier order matters here. The shadow comes before clip, so it is drawn outside the shape
    // instead of being cut off. Clip comes before background, so the fill follows the rounded
    // corners.
    Box(
        modifier =
            modifier
                .then(
                    if (elevated) {
                        // The shadow takes its tint from the accent when one is given, otherwise
                        // from the primary accent, at 20% ambient and 18% spot alpha.
                        Modifier.shadow(
                            elevation = 8.dp,
                            shape = shape,
                            clip = false,
                            ambientColor = (accentGlow ?: colors.primaryAccent).copy(alpha = 0.20f),
                            spotColor = (accentGlow ?: colors.primaryAccent).copy(alpha = 0.18f)
                        )
                    } else {
                        Modifier
                    }
                )
                .clip(shape)
                .background(fillBrush)
                .border(
                    width = 1.dp,
                    color = borderColor,
                    shape = shape
                )
                .drawWithCache {
                    // A horizontal fade from transparent to the highlight colour and back, so the
                    // line is brightest in its middle.
                    val innerGlow =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    Color.Transparent,
                                    highlightColor,
                                    Color.Transparent
                                )
                        )
                    // Drawn after the fill and border but behind the content: a 1.6 px line one
                    // pixel below the top edge, spanning 10% to 90% of the width. On a 300 px card
                    // that is from 30 to 270 px.
                    onDrawBehind {
                        drawLine(
                            brush = innerGlow,
                            start = Offset(size.width * 0.10f, 1f),
                            end = Offset(size.width * 0.90f, 1f),
                            strokeWidth = 1.6f
                        )
                    }
                },
        contentAlignment = Alignment.TopStart
    ) {
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurface
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(contentPadding),
                content = content
            )
        }
    }
}

/**
 * Primary action button whose face is the theme gradient. While isLoading it shows a spinner
 * before content and ignores taps. It keeps its gradient and shadow while loading, because those
 * depend only on enabled.
 */
@Composable
fun PremiumGradientButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    height: Dp = VaultSizes.buttonHeight,
    shape: Shape = RoundedCornerShape(VaultRadii.button),
    content: @Composable RowScope.() -> Unit
) {
    val colors = LocalVaultColors.current
    // The same source goes to pressScaleEffect and to Button, so the modifier sees the button's
    // own press events. remember keeps the source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val gradientBrush =
        if (enabled)
            colors.primaryGradient
        else
            SolidColor(MaterialTheme.colorScheme.surfaceVariant)

    // The Button's container is transparent and its padding is zero, so the clipped gradient
    // background drawn by the modifier is what shows. The inner Row supplies the padding instead.
    Button(
        onClick = onClick,
        modifier =
            modifier
                .defaultMinSize(minHeight = height)
                .pressScaleEffect(interactionSource, enabled = enabled && !isLoading)
                .shadow(
                    elevation = if (enabled) 10.dp else 0.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = colors.primaryAccent.copy(alpha = 0.38f),
                    spotColor = colors.brightAccent.copy(alpha = 0.34f)
                )
                .clip(shape)
                .background(gradientBrush),
        enabled = enabled && !isLoading,
        shape = shape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
                disabledContainerColor = Color.Transparent,
                disabledContentColor =
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f)
            ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp
        ),
        border = null,
        contentPadding = PaddingValues(0.dp),
        interactionSource = interactionSource
    ) {
        // This fixed 18 by 10 dp padding replaces the Button's own content padding, which is set
        // to zero above.
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The spinner is tinted white explicitly because the Button is disabled while loading
            // and would otherwise pass down its faded disabled content colour.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            content()
        }
    }
}

/**
 * Outlined companion to the gradient button, with a raised glass container, a one-pixel glass
 * border and a shorter default height. Its content goes straight to OutlinedButton without an
 * extra row.
 */
@Composable
fun PremiumSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = VaultSizes.compactButtonHeight,
    shape: Shape = RoundedCornerShape(VaultRadii.button),
    content: @Composable RowScope.() -> Unit
) {
    val colors = LocalVaultColors.current
    val interactionSource = remember { MutableInteractionSource() }

    OutlinedButton(
        onClick = onClick,
        modifier =
            modifier
                .defaultMinSize(minHeight = height)
                .pressScaleEffect(interactionSource, enabled = enabled),
        enabled = enabled,
        shape = shape,
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = colors.glassElevated,
                contentColor = MaterialTheme.colorScheme.onSurface,
                disabledContentColor =
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
            ),
        elevation = null,
        border = BorderStroke(1.dp, colors.glassBorder),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        interactionSource = interactionSource,
        content = content
    )
}

/**
 * Destructive-action button built like PremiumGradientButton, but with the danger gradient, no
 * shadow and no loading state. When disabled it shows the error colour at 35% alpha, with content
 * at 65% white.
 */
@Composable
fun PremiumDangerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = VaultSizes.buttonHeight,
    shape: Shape = RoundedCornerShape(VaultRadii.button),
    content: @Composable RowScope.() -> Unit
) {
    val colors = LocalVaultColors.current
    val interactionSource = remember { MutableInteractionSource() }
    // The disabled fill stays tinted with the error colour, so a disabled danger button still
    // reads as destructive.
    val brush =
        if (enabled)
            colors.dangerGradient
        else
            SolidColor(MaterialTheme.colorScheme.error.copy(alpha = 0.35f))

    Button(
        onClick = onClick,
        modifier =
            modifier
                .defaultMinSize(minHeight = height)
                .pressScaleEffect(interactionSource, enabled = enabled)
                .clip(shape)
                .background(brush),
        enabled = enabled,
        shape = shape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = Color.White.copy(alpha = 0.65f)
            ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp
        ),
        border = null,
        contentPadding = PaddingValues(0.dp),
        interactionSource = interactionSource
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            content()
        }
    }
}

/**
 * Compact rounded label with a coloured dot before one line of text. The container and border come
 * from dotColor unless overridden, at 16% and 42% alpha, so passing one colour yields a matching
 * pill.
 */
@Composable
fun VaultStatusPill(
    text: String,
    dotColor: Color,
    modifier: Modifier = Modifier,
    containerColor: Color = dotColor.copy(alpha = 0.16f),
    textColor: Color = MaterialTheme.colorScheme.onSurface
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(VaultRadii.pill),
        color = containerColor,
        contentColor = textColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.8.dp, dotColor.copy(alpha = 0.42f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A 7 dp circle filled with dotColor at full strength, the most saturated element in
            // the pill.
            Box(
                modifier =
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(dotColor)
            )
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                color = textColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

/**
 * Returns outlined text field colours mapped onto the glass palette: primary when focused, the
 * glass border when idle, and a translucent glass container that turns to the raised shade on
 * focus. It is composable because it reads CompositionLocals, so it must be called from
 * composition.
 */
@Composable
fun vaultOutlinedTextFieldColors(): TextFieldColors {
    val colors = LocalVaultColors.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
        disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
        cursorColor = MaterialTheme.colorScheme.primary,
        focusedBorderColor = MaterialTheme.colorScheme.primary,
        unfocusedBorderColor = colors.glassBorder,
        focusedContainerColor = colors.glassElevated.copy(alpha = 0.65f),
        unfocusedContainerColor = colors.glassSurface.copy(alpha = 0.85f),
        focusedLabelColor = MaterialTheme.colorScheme.primary,
        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
        unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
        focusedLeadingIconColor = MaterialTheme.colorScheme.primary,
        unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedTrailingIconColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Dialog shell with a glass gradient body, an accent-tinted border and shadow, and an entrance
 * animation that scales, fades and lifts the card. Under reduced motion the card appears at once.
 * Content is laid out in a padded column with 14 dp gaps.
 */
@Composable
fun PremiumDialogSurface(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    accentGlow: Color? = null,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalVaultColors.current
    val reducedMotion = LocalReducedMotion.current
    // Starting at 1 under reduced motion means the first frame already shows the finished state,
    // rather than one invisible frame before the snap.
    val appearProgress = remember { Animatable(if (reducedMotion) 1f else 0f) }

    // The effect is keyed on reducedMotion, so changing the setting restarts it. Turning reduced
    // motion on mid-animation snaps straight to the end.
    LaunchedEffect(reducedMotion) {
        if (reducedMotion) {
            appearProgress.snapTo(1f)
        } else {
            appearProgress.animateTo(
                targetValue = 1f,
                animationSpec = VaultMotion.springSnappy()
            )
        }
    }

    // Reading value here recomposes the dialog on each animation frame, and the graphicsLayer
    // block below uses the captured number. At progress 0.5 the card is scaled to 0.96, half
    // opaque and 10 px low.
    val progress = appearProgress.value
    val glow = accentGlow ?: colors.primaryAccent
    // Along the diagonal, the border fades from a white sheen, through the accent at 55% alpha,
    // into the plain glass border.
    val borderBrush =
        Brush.linearGradient(
            colors =
                listOf(
                    Color.White.copy(alpha = 0.28f),
                    glow.copy(alpha = 0.55f),
                    colors.glassBorder
                )
        )
    val surfaceBrush =
        Brush.verticalGradient(
            colors =
                listOf(
                    colors.glassElevated,
                    colors.glassSurface.copy(alpha = 0.98f)
                )
        )

    // usePlatformDefaultWidth is off, so the dialog's width comes from the boxes below rather than
    // from the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties =
            DialogProperties(
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside,
                usePlatformDefaultWidth = false
            )
    ) {
        // The outer box fills the window width with 20 dp margins and centres the card, which is
        // capped at 490 dp. In a 400 dp wide window the card is 360 dp wide.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // graphicsLayer comes before shadow and clip, so the shadow and the rounded body
            // scale, fade and move together with the card during the entrance.
            Box(
                modifier =
                    modifier
                        .widthIn(max = 490.dp)
                        .fillMaxWidth()
                        .graphicsLayer {
                            // Grows, fades in and slides up as the appear animation runs
                            val scale = 0.92f + (0.08f * progress)
                            scaleX = scale
                            scaleY = scale
                            // coerceIn keeps alpha inside 0..1 even if the animated value leaves
                            // that range, while scale and translation follow the value unchanged.
                            alpha = progress.coerceIn(0f, 1f)
                            translationY = (1f - progress) * 20f
                        }
                        .shadow(
                            elevation = 26.dp,
                            shape = RoundedCornerShape(VaultRadii.dialog),
                            clip = false,
                            ambientColor = glow.copy(alpha = 0.34f),
                            spotColor = Color.Black.copy(alpha = 0.58f)
                        )
                        .clip(RoundedCornerShape(VaultRadii.dialog))
                        .background(surfaceBrush)
                        .border(
                            width = 1.2.dp,
                            brush = borderBrush,
                            shape = RoundedCornerShape(VaultRadii.dialog)
                        )
                        .drawWithCache {
                            // The top accent fades in from the left edge, passes through white and
                            // the glow colour, and fades out again. It is cached with the bottom
                            // shade until the size changes.
                            val topAccent =
                                Brush.horizontalGradient(
                                    colors =
                                        listOf(
                                            Color.Transparent,
                                            Color.White.copy(alpha = 0.52f),
                                            glow.copy(alpha = 0.65f),
                                            Color.Transparent
                                        )
                                )
                            val bottomShade =
                                Brush.verticalGradient(
                                    colors =
                                        listOf(
                                            Color.Transparent,
                                            Color.Black.copy(alpha = 0.14f)
                                        )
                                )

                            // The full-size shade darkens the lower part of the card to 14% black.
                            // Then a 2.4 px accent line is drawn 1.5 px below the top, from 8% to
                            // 92% of the width.
                            onDrawBehind {
                                drawRect(brush = bottomShade)
                                drawLine(
                                    brush = topAccent,
                                    start = Offset(size.width * 0.08f, 1.5f),
                                    end = Offset(size.width * 0.92f, 1.5f),
                                    strokeWidth = 2.4f
                                )
                            }
                        },
                contentAlignment = Alignment.TopStart
            ) {
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        content = content
                    )
                }
            }
        }
    }
}

/**
 * Shows a VaultDialogueNotice in the dialog shell, with colour, label and icon chosen by the
 * notice's kind. Back presses and outside taps are ignored, so the Close button is the way out. An
 * optional second button runs onAction.
 */
@Composable
fun VaultDialogueNoticeDialog(
    notice: VaultDialogueNotice,
    onDismiss: () -> Unit,
    onAction: (() -> Unit)? = null,
    actionLabel: String = "Refresh Status"
) {
    // Maintenance is checked first, so a notice for which both isMaintenance and isError hold is
    // shown as maintenance. Any other notice gets the brightRuby accent.
    val accent =
        if (notice.isMaintenance) {
            statusWarningDark
        } else if (notice.isError) {
            MaterialTheme.colorScheme.error
        } else {
            brightRuby
        }
    // The label is picked in the same order as the accent. A notice that is neither maintenance
    // nor error shows the same fixed label as the left pill.
    val statusText =
        if (notice.isMaintenance) {
            "MAINTENANCE NOTICE"
        } else if (notice.isError) {
            "SYSTEM ALERT"
        } else {
            "KESTREL SYNC HUB"
        }

    PremiumDialogSurface(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("vault_dialogue_notice_dialog"),
        accentGlow = accent,
        dismissOnBackPress = false,
        dismissOnClickOutside = false
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left pill always shows the fixed hub label with a brightRuby dot, whatever the
            // notice kind.
            VaultStatusPill(
                text = "KESTREL SYNC HUB",
                dotColor = brightRuby
            )
            VaultStatusPill(
                text = statusText,
                dotColor = accent
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon follows the same precedence as the accent: maintenance first, then error,
            // then the default icon.
            val icon =
                when {
                    notice.isMaintenance -> Icons.Rounded.BuildCircle
                    notice.isError -> Icons.Rounded.ErrorOutline
                    else -> Icons.Rounded.VerifiedUser
                }
            Box(
                modifier =
                    Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.linearGradient(
                                colors =
                                    listOf(
                                        accent.copy(alpha = 0.28f),
                                        accent.copy(alpha = 0.10f)
                                    )
                            )
                        )
                        .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The title doubles as the icon's content description, so screen readers announce
                // it.
                Icon(
                    imageVector = icon,
                    contentDescription = notice.title,
                    modifier = Modifier.size(25.dp),
                    tint = accent
                )
            }
            // weight(1f) gives the title the rest of the row's width, so a long title wraps
            // instead of pushing the icon out.
            Text(
                text = notice.title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = LocalVaultColors.current.glassSurface.copy(alpha = 0.90f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, accent.copy(alpha = 0.24f))
        ) {
            Text(
                text = notice.message,
                modifier = Modifier.padding(14.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The buttons are packed against the right edge with 10 dp gaps; the action button, when
        // present, sits left of Close.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // Without onAction no secondary button is shown, and actionLabel goes unused.
            if (onAction != null) {
                PremiumSecondaryButton(
                    onClick = onAction,
                    height = 42.dp,
                    modifier = Modifier.testTag("dialogue_notice_action_button")
                ) {
                    Text(actionLabel, fontWeight = FontWeight.SemiBold)
                }
            }

            // Close calls the same onDismiss given to the dialog as its dismiss request. Back
            // presses and outside taps cannot trigger that request here, because both are turned
            // off.
            PremiumGradientButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("dialogue_notice_dismiss_button"),
                height = 42.dp,
                content = {
                    Text(
                        text = "Close",
                    )
                }
            )
        }
    }
}
