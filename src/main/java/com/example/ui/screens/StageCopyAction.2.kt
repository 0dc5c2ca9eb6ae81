/*
 * Callback that stages the captured item for a copy by passing a one-element list to the view
 * model.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

private class StageCopyAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.stageForCopy(listOf(item))
    }
}
