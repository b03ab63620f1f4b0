/*
 * Runs when the enclosing DisposableEffect is disposed, calling clearSlots() on the shared model.
 */
package com.ixtazo.mobile

import androidx.compose.runtime.DisposableEffectResult

class BookingScreenDisposeResult(
    private val model: PortalViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.clearSlots()
    }
}
