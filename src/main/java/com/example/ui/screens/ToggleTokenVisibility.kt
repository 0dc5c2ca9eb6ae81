/*
 * Wraps a single ConnectViewModel as a () -> Unit, so any no-argument callback can toggle token
 * visibility.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ConnectViewModel

// Forwards to ConnectViewModel.toggleTokenVisibility.
internal class ToggleTokenVisibility(
    private val viewModel: ConnectViewModel,
) : Function0<Unit> {
    public override operator fun invoke() {
        return viewModel.toggleTokenVisibility()
    }
}
