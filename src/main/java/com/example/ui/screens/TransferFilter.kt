/*
 * Filter choices for a transfer list; label holds each choice's display text.
 */
package com.example.ui.screens

enum class TransferFilter(val label: String) {
    ALL("All"),
    ACTIVE("Active"),
    COMPLETED("Completed"),
    FAILED("Failed")
}
