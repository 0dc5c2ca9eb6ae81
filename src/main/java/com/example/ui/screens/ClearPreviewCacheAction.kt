/*
 * No-argument callback that asks the view model to clear the preview cache.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.SettingsViewModel

internal class ClearPreviewCacheAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.clearPreviewCache()
    }
}
