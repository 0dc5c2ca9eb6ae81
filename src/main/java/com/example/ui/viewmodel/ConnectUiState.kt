/*
 * Immutable form state for the connect screen, replaced through copy on every edit.
 */
package com.example.ui.viewmodel

import com.example.domain.model.ConnectionStep

data class ConnectUiState(
    val username: String = "",
    val token: String = "",
    val showToken: Boolean = false,
    val isConnecting: Boolean = false,
    val currentStep: ConnectionStep? = null,
    val errorMessage: String? = null,
) {
    /** Preview of `https://github.com/{username}/TMHMOD-cloud` after normalization (trim, strip leading @). */
    val autoRepoPreview: String
        get() {
            // Trims, removes a single leading @, then falls back to a placeholder when blank; for
            // example " @abc " becomes abc, and "   " becomes {username}.
            val u = username.trim().removePrefix("@").ifBlank { "{username}" }
            return "https://github.com/$u/TMHMOD-cloud"
        }
}
