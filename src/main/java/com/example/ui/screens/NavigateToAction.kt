/*
 * Wraps navigateTo as a (String) -> Unit callback that passes the given path straight to the view
 * model.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.FileManagerViewModel

internal class NavigateToAction(private val viewModel: FileManagerViewModel) : Function1<String, Unit> {
    override operator fun invoke(path: String) = viewModel.navigateTo(path)
}
