package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.domain.model.VaultItem

private class ReplaceFileAction(
    private val item: VaultItem,
    private val replaceFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val replaceTarget: MutableState<VaultItem?>,
) : () -> Unit {
    override fun invoke() {
        // This is set before the launch, since the returned Uri alone does not say which item to
        // replace.
        replaceTarget.value = item
        replaceFileLauncher.launch(arrayOf("*/*"))
    }
}
