package com.ixtazo.mobile

/**
 * Does the same as DismissConnectionAction: both only call cancelConnection().
 */
internal class CancelConnectionAction(
    private val model: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        model.cancelConnection()
    }
}
