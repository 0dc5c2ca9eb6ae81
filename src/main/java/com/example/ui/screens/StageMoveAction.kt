/*
 * Stages one item for a later move by passing it to stageForMove as a single-element list.
 */
package com.example.ui.screens

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerViewModel

internal class StageMoveAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
) : Function0<Unit> {
    override operator fun invoke() = viewModel.stageForMove(listOf(item))
}
