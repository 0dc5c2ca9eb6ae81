/*
 * Wraps the view model's clearSelection call as a reusable () -> Unit callback object.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.FileManagerViewModel

internal class ClearSelectionAction(private val viewModel: FileManagerViewModel) : Function0<Unit> {
    override operator fun invoke() = viewModel.clearSelection()
}
