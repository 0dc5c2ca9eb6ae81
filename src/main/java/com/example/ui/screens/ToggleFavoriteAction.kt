/*
 * Binds one item to the view model's toggleFavorite, which receives the whole item, not just its
 * path.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class ToggleFavoriteAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.toggleFavorite(item)
}
