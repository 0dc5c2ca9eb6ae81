/*
 * Sort choices for file lists, each with a display label.
 */
package com.example.domain.model

enum class SortOption(val label: String) {
    NAME_ASC("Name (A → Z)"),
    NAME_DESC("Name (Z → A)"),
    SIZE_DESC("Largest First"),
    SIZE_ASC("Smallest First"),
    LAST_UPDATED("Last Updated"),
    TYPE("File Type")
}
