/*
 * Marks one item for renaming by storing it in renameTarget; the rename itself is not done here.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.domain.model.VaultItem

internal class RenameItemAction(
    private val item: VaultItem,
    private val renameTarget: MutableState<VaultItem?>,
) : Function0<Unit> {
    override operator fun invoke() {
        renameTarget.value = item
    }
}
