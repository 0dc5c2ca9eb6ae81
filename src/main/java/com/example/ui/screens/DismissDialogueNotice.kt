/*
 * Wraps a single ConnectViewModel as a () -> Unit, so any no-argument callback can dismiss the
 * notice.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ConnectViewModel

// Forwards to ConnectViewModel.dismissDialogueNotice.
internal class DismissDialogueNotice(
    private val viewModel: ConnectViewModel,
) : Function0<Unit> {
    public override operator fun invoke() {
        return viewModel.dismissDialogueNotice()
    }
}
