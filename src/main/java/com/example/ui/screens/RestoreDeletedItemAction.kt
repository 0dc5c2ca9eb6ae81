/*
 * Wraps restoring one deleted-file recovery item as a no-argument callback that forwards its
 * captured item to the view model.
 */
package com.example.ui.screens

import com.example.domain.model.DeletedFileRecoveryItem
import com.example.ui.viewmodel.SyncViewModel

internal class RestoreDeletedItemAction(
    private val viewModel: SyncViewModel,
    private val deleted: DeletedFileRecoveryItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.restoreDeletedItem(deleted)
    }
}
