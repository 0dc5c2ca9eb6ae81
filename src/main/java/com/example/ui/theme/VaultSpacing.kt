/*
 * Spacing steps in dp, each a multiple of 4.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.dp

/** 4pt spacing scale — use instead of arbitrary Dp literals in screens. */
object VaultSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    /**
     * Steps grow by 4 up to 24, then jump by 8.
     */
    val xxxl = 32.dp
}

/** The same scale under the names some screens use. */
object AppSpacing {
    val Xxs = VaultSpacing.xs
    val Sm = VaultSpacing.sm
    val Md = VaultSpacing.md
}
