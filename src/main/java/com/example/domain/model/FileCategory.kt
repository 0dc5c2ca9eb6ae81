/*
 * Fifteen file kinds with no attached data; FOLDER sits alongside the content types.
 */
package com.example.domain.model

enum class FileCategory {
    FOLDER, TEXT, CODE, JSON, XML, HTML, IMAGE, SVG,
    PDF, APK, DEX, ARCHIVE, AUDIO, VIDEO, BINARY
}
