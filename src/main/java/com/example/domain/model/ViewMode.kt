/*
 * How the file browser lays out its items.
 */
package com.example.domain.model

enum class ViewMode {
    LIST,
    GRID
}
