/*
 * Carries a dialog's title and message, flagged as maintenance or error.
 */
package com.example.domain.model

data class VaultDialogueNotice(
    val title: String,
    val message: String,
    val isMaintenance: Boolean = false,
    val isError: Boolean = false,
)
