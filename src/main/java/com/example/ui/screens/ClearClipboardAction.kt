/*
 * Wraps the view model's clearClipboard call as a reusable () -> Unit callback object.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.FileManagerViewModel

internal class ClearClipboardAction(private val viewModel: FileManagerViewModel) : Function0<Unit> {
    override operator fun invoke() = viewModel.clearClipboard()
}
