/*
 * Starts replacing one item's content by recording it as the pending target and then asking the
 * launcher to pick a document.
 */
package com.example.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.example.domain.model.VaultItem

internal class ReplaceFileAction(
    private val item: VaultItem,
    private val replaceFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val replaceTarget: MutableState<VaultItem?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Stored first, so the target is known by the time the launcher's Uri result comes back.
        replaceTarget.value = item
        replaceFileLauncher.launch(arrayOf("*/*"))
    }
}
