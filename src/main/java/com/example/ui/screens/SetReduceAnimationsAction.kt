/*
 * Boolean callback that forwards each new value to the view model's reduce-animations setting.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.SettingsViewModel

internal class SetReduceAnimationsAction(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        viewModel.setReduceAnimations(enabled)
    }
}
