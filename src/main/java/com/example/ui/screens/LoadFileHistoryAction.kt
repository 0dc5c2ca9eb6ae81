/*
 * Binds one item to the view model's loadFileHistory so the request can be fired later with no
 * arguments.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class LoadFileHistoryAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.loadFileHistory(item)
}
