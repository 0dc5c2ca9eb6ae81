/*
 * Wraps executePasteIntoCurrentFolder on the view model as a reusable () -> Unit callback object.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.FileManagerViewModel

internal class ExecutePasteAction(private val viewModel: FileManagerViewModel) : Function0<Unit> {
    override operator fun invoke() = viewModel.executePasteIntoCurrentFolder()
}
