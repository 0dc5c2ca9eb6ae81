/*
 * Callback that passes the captured item to the view model's favorite toggle when invoked.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

private class ToggleFavoriteAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(item)
    }
}
