/*
 * Callback that toggles the captured item's selection in the view model, keyed by the item's path
 * rather than the item itself.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

private class ToggleSelectionAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSelection(item.path)
    }
}
