/*
 * Wraps the view model's step to the previous search match as a callback.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.ViewerViewModel

internal class PrevSearchMatchFunction(
    private val viewModel: ViewerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.prevSearchMatch()
    }
}
