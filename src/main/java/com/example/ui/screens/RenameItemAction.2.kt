/*
 * Callback that writes the captured item into the shared rename-target state when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.domain.model.VaultItem

private class RenameItemAction(
    private val item: VaultItem,
    private val renameTarget: MutableState<VaultItem?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = item
    }
}
