/*
 * Wraps the view model's step to the next search match as a callback.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ViewerViewModel

internal class NextSearchMatchFunction(
    private val viewModel: ViewerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.nextSearchMatch()
    }
}
