/*
 * Disposable-effect result that detaches a lifecycle observer.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    /**
     * Called when the effect leaves composition or restarts, so the observer stops receiving
     * events.
     */
    override fun dispose() {
        // Uses the owner given at construction, so the observer is removed from that lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
