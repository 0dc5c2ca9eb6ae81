/*
 * Stages one item for a later copy by passing it to stageForCopy as a single-element list.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class StageCopyAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.stageForCopy(listOf(item))
}
