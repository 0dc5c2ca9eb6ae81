/*
 * Starts a save-to-document flow for one item by recording it as the pending target and then
 * launching the activity-result launcher.
 */
package com.example.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.example.domain.model.VaultItem

internal class SafDownloadAction(
    private val item: VaultItem,
    private val safDownloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val downloadSafTarget: MutableState<VaultItem?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Set before launch, so the item is already recorded when the launcher later returns its
        // Uri result.
        downloadSafTarget.value = item
        // The item's name is the launcher's String input.
        safDownloadLauncher.launch(item.name)
    }
}
