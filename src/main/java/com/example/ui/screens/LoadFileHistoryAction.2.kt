/*
 * Zero-argument callback that asks the view model to load the captured item's file history when
 * invoked.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

private class LoadFileHistoryAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadFileHistory(item)
    }
}
