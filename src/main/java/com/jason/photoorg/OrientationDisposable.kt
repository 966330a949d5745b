/*
 * Stops orientation callbacks when the owning Compose effect is disposed.
 */
package com.jason.photoorg

import androidx.compose.runtime.DisposableEffectResult

class OrientationDisposable(private val orientation: OrientationListener) : DisposableEffectResult {
    override fun dispose() {
        orientation.disable()
    }
}
