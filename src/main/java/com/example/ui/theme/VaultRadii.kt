/*
 * Fixed corner radii in dp, growing from chip to dialog.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii for shapes. */
object VaultRadii {
    val chip = 10.dp
    val badge = 12.dp
    val button = 14.dp
    val field = 16.dp
    val card = 20.dp
    val hero = 24.dp
    val dialog = 26.dp
    /**
     * Compose clamps a corner to half the shape's shorter side, so this fully rounds the ends.
     */
    val pill = 999.dp
}
