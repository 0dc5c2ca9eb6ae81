/*
 * Fixed component dimensions in dp, shared by controls, icons, badges and the bottom bar.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.dp

/** Touch target, icon, badge, button and bottom bar sizes. */
object VaultSizes {
    /**
     * 48 dp matches the Material minimum touch target.
     */
    val minTouchTarget = 48.dp
    val iconSm = 16.dp
    val iconMd = 20.dp
    val iconLg = 24.dp
    val badgeSm = 36.dp
    val badgeMd = 44.dp
    val badgeLg = 52.dp
    val buttonHeight = 52.dp
    val compactButtonHeight = 44.dp
    val bottomBarHeight = 72.dp
}
