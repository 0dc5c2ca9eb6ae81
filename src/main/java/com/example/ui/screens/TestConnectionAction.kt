/*
 * No-argument callback that starts the view model's connection test and sync.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.SettingsViewModel

internal class TestConnectionAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.testAndSyncConnection()
    }
}
