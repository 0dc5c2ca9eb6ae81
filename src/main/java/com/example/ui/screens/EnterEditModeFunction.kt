/*
 * Wraps the view model's switch into edit mode as a no-argument callback.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ViewerViewModel

internal class EnterEditModeFunction(
    private val viewModel: ViewerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterEditMode()
    }
}
