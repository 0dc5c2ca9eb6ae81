/*
 * Wraps a single ConnectViewModel as a (String) -> Unit, so each new username string reaches that
 * view model unchanged.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ConnectViewModel

// Forwards username input to ConnectViewModel.onUsernameChange.
internal class ConnectUsernameChange(
    private val viewModel: ConnectViewModel,
) : Function1<String, Unit> {
    public override operator fun invoke(username: String) {
        return viewModel.onUsernameChange(username)
    }
}
