/*
 * Binds one item to the view model's downloadItem so the download can be started with no
 * arguments.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class DownloadItemAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.downloadItem(item)
}
