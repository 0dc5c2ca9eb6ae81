/*
 * Zero-argument callback that clears the view model's checksum state and then writes the captured
 * item into the shared info-target state, in that order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

private class ClearChecksumAndShowInfoAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
    private val infoTarget: MutableState<VaultItem?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearChecksumState()
        infoTarget.value = item
    }
}
