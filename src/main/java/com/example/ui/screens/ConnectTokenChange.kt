/*
 * Wraps a single ConnectViewModel as a (String) -> Unit, so each token string is passed to it
 * unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ConnectViewModel

// Forwards token input to ConnectViewModel.onTokenChange.
internal class ConnectTokenChange(
    private val viewModel: ConnectViewModel,
) : Function1<String, Unit> {
    public override operator fun invoke(token: String) {
        return viewModel.onTokenChange(token)
    }
}
