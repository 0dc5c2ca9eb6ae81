/*
 * Three fixed theme choices, each paired with a readable label string.
 */
package com.example.domain.model

enum class ThemeMode(val label: String) {
    SYSTEM("System"),
    DARK("Dark"),
    LIGHT("Light")
}
