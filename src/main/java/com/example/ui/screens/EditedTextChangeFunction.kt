/*
 * Passes each edited text value straight to the view model, as a one-argument callback.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ViewerViewModel

internal class EditedTextChangeFunction(
    private val viewModel: ViewerViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onEditedTextChange(text)
    }
}
