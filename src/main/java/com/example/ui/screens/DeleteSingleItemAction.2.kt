/*
 * Callback that sets the shared delete-targets state to a one-element list holding only the
 * captured item.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.domain.model.VaultItem

private class DeleteSingleItemAction(
    private val item: VaultItem,
    private val deleteTargets: MutableState<List<VaultItem>?>,
) : () -> Unit {
    override fun invoke() {
        deleteTargets.value = listOf(item)
    }
}
