/*
 * Pairs an icon with the tint color used to draw it.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class CategoryVisual(
    val icon: ImageVector,
    val tint: Color
)
