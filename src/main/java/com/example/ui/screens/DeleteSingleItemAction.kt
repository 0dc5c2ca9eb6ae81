/*
 * Asks for deletion of one item by replacing deleteTargets with a one-element list; nothing is
 * deleted here.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.domain.model.VaultItem

internal class DeleteSingleItemAction(
    private val item: VaultItem,
    private val deleteTargets: MutableState<List<VaultItem>>,
) : Function0<Unit> {
    override operator fun invoke() {
        deleteTargets.value = listOf(item)
    }
}
