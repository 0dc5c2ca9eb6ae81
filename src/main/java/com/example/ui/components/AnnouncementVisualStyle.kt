/*
 * Groups the label, two accent colors and icon used to render an announcement.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AnnouncementVisualStyle(
    val label: String,
    val accent: Color,
    val secondaryAccent: Color,
    val icon: ImageVector,
)
