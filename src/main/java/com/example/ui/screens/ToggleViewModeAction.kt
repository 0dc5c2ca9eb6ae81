/*
 * Wraps the view model's toggleViewMode call as a reusable () -> Unit callback object.
 */
package com.example.ui.screens

import com.example.ui.viewmodel.FileManagerViewModel

internal class ToggleViewModeAction(private val receiver: FileManagerViewModel) : Function0<Unit> {
    override operator fun invoke() = receiver.toggleViewMode()
}
