/*
 * Clears the model's slots through clearSlots when a Compose disposable effect ends.
 */
package com.ixtazo.mobile

import androidx.compose.runtime.DisposableEffectResult

internal class AppointmentEditorDispose(private val model: PortalViewModel) : DisposableEffectResult {
    override fun dispose() = model.clearSlots()
}
