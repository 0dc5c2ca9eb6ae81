/*
 * Prepares the info display for one item by resetting checksum state in the view model and then
 * recording the item.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class ClearChecksumAndShowInfoAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
    private val infoTarget: MutableState<VaultItem?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Runs before infoTarget is set, so anything reacting to the new target already finds
        // checksum state reset.
        viewModel.clearChecksumState()
        infoTarget.value = item
    }
}
