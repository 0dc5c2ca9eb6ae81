/*
 * Filter options, each paired with a display label; labels are title-cased, except APK, which
 * matches its constant name exactly.
 */
package com.example.domain.model

enum class FileFilter(val label: String) {
    ALL("All"),
    FAVORITES("Favorites"),
    FOLDERS("Folders"),
    DOCUMENTS("Documents"),
    TEXT("Text"),
    CODE("Code"),
    IMAGES("Images"),
    ARCHIVES("Archives"),
    APK("APK"),
    OTHER("Other")
}
