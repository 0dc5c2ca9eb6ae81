/*
 * No-argument callback that asks the view model to clear downloads.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.SettingsViewModel

internal class ClearDownloadsAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.clearDownloads()
    }
}
