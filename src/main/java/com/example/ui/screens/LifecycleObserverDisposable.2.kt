/*
 * Returned from a Compose DisposableEffect, it detaches the observer from the owner's lifecycle
 * when the effect leaves composition or restarts.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the owner given at construction, so the observer is removed from that lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
