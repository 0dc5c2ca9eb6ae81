/*
 * Callback that starts a download of the captured item through an activity-result launcher, giving
 * it the item's name as input.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.domain.model.VaultItem

private class SafDownloadAction(
    private val item: VaultItem,
    private val safDownloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val downloadSafTarget: MutableState<VaultItem?>,
) : () -> Unit {
    override fun invoke() {
        // The item is stored first because the launcher hands back only a nullable Uri, not the
        // item it was for.
        downloadSafTarget.value = item
        safDownloadLauncher.launch(item.name)
    }
}
