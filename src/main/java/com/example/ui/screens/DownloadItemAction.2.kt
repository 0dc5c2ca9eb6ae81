/*
 * Callback that hands the captured item to the view model's download method when invoked.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

private class DownloadItemAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadItem(item)
    }
}
