/*
 * Lists the two transfer directions; task rows store the direction as a plain string.
 */
package com.example.data.local

enum class TransferDirection {
    UPLOAD,
    DOWNLOAD
}
