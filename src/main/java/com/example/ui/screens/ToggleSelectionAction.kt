/*
 * Toggles one item's selection in the view model, keyed by the item's path rather than the item
 * object.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class ToggleSelectionAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.toggleSelection(item.path)
}
